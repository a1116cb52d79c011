package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Radio262678_PlaylistManager extends IntentService {
	
	/**
	 * The name given to super names the IntentService worker thread, which handles queued intents
	 * one at a time.
	 */
	public Radio262678_PlaylistManager() {
		super("Radio262678_PlaylistManager");
	}
	
	private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Radio262678.";
	
	/**
	 * Broadcast intent when a playlist has been loaded. The intent will contain these fields:
     * <ul>
     * 	<li>FILENAME</li>
     * 	<li>PLAYLIST_ID</li>
     * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast intent when a playlist could not be loaded. The intent will contain these fields:
     * <ul>
     * 	<li>FILENAME</li>
     * 	<li>STATUS</li>
     * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast intent when a playlist has been saved. The intent will contain the field:
     * <ul>
     * 	<li>FILENAME</li>
     * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast intent when a playlist has been expanded. The intent will contain this field:
     * <ul>
     * 	<li>PLAYLIST_ID</li>
     * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast intent when an error has occurred. The intent will contain these fields:
     * <ul>
     * 	<li>STATUS (indicating the error)</li>
     * 	<li>FILENAME (for LOAD and SAVE actions)</li>
     * 	<li>PLAYLIST_ID (for the EXPAND action)</li>
     * </ul>
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

	/**
	 * Set status to {@link PlaylistStatus#LOADING} and load the playlist from the specified file.
	 *
     * <p>Parameters:</p>
     * <ul>
     * 	<li>FILENAME
     * 		<ul>
     * 			<li>The name of the file from which to read the playlist.</li>
     * 			<li>Required.</li>
     * 		</ul>
     * 	</li>
     * 	<li>MAX_AGE_MILLISECS
     * 		<ul>
     * 			<li>The maximum age of the playlist file in milliseconds. If the file is older than this, the
     * 				playlist is not loaded and the status is set to {@link PlaylistStatus#STALE}.</li>
     * 			<li>Optional. Defaults to 24 hours; if 0 or less, the age is not tested.</li>
     * 		</ul>
     * 	</li>
     * </ul>
	 *
 	 * @see #createLoadIntent(Context, String)
     * @see Playlist.PlaylistLoader#loadPlaylist
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";

	/**
	 * Set status to {@link PlaylistStatus#EXPANDING} then expand the playlist held in
	 * {@link Radio262678_PlaylistManager#currentPlaylist} using string array resources.
	 *
	 * <p>Parameters:</p>
     * <ul>
     * 	<li>FILES_RES_ID: the ID of the file paths string array resource.</li>
     * 	<li>TITLES_RES_ID: the ID of the titles string array resource.</li>
     * 	<li>DESCRIPTIONS_RES_ID: the ID of the descriptions string array resource.</li>
     * 	<li>TRACK_TYPES_RES_ID: the ID of the track types string array resource.</li>
     * 	<li>SAVE_AFTER_EXPANDING
     * 		<ul>
     * 			<li>Indicate whether the playlist should be saved in the playlist file with the name specified by
     * 			{@link #EXTRA_FILENAME} after it has been expanded.</li>
     * 			<li>Optional (set to false if not specified).</li>
     * 		</ul>
     * 	</li>
     * 	<li>FILENAME (if SAVE_AFTER_EXPANDING is true)
     * 		<ul>
     * 			<li>The name of the playlist file to be saved</li>
     * 		</ul>
     * 	</li>
     * </ul>
     *
     * @see Playlist.PlaylistBuilder#expand
     */
	static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	
	/**
	 * Save the playlist held in {@link Radio262678_PlaylistManager#currentPlaylist}.
	 *
 	 * <p>The {@link #EXTRA_FILENAME} extra specifies the name of the playlist file to be saved.
	 *
     * @see Playlist.PlaylistLoader#savePlaylist
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
		
	/** 
	 * Cancel loading or expanding and stop the service.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.extra";
	
	/**
	 * File name
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";	
	
	/**
	 * Resource ID of File paths string array
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	
	/** 
	 * Resource ID of Titles string array
	 */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	
	/** 
	 * Resource ID of Descriptions string array
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";

	/** 
	 * Resource ID of Track types string array
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

	/** 
	 * Maximum age for loading a playlist file. If the file is older than this, the playlist is not loaded and
	 * the status is set to {@link PlaylistStatus#STALE}.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	
	/** 
	 * Whether or not to save the playlist immediately after expanding it.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	/** 
	 * Current playlist status, also stored in the preferences file.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Name of the preferences file holding the playlist status.
	 */
	private static final String PREFS_FILE = ACTION_PREFIX + "PlaylistManager";
	
	/**
	 * Reads the status persisted by setStatus, so callers outside the service can query it.
	 * UNKNOWN is returned when nothing has been stored yet; a stored name that matches no constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	/**
	 * Returns the prefix shared by the action and broadcast names of this service.
	 */
	public static String getNamePrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}
	
	/**
	 * The last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Construct an {@link Intent} with action {@link #ACTION_LOAD} that loads the given file without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(Radio262678_PlaylistManager.ACTION_LOAD, null, context, Radio262678_PlaylistManager.class);
		
		result.putExtra(Radio262678_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so the file loads however
		// old it is.
		result.putExtra(Radio262678_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	/**
	 * Volatile because the worker thread writes it and the main thread reads it in onStartCommand
	 * and onDestroy to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/** 
	 * Loads a playlist from the file filename.
	 * @return 			the loaded playlist, or null if it was not loaded
	 */	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Kept in a field rather than a local so a CANCEL handled on the main thread can reach the
		// running loader.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// fileAge is subtracted from the current time, so it is used as a timestamp. With
				// the 24 h default of 86,400,000 ms, a file written 25 h ago gives 90,000,000 and
				// is STALE. A negative age (timestamp in the future) is also STALE.
				long age = now - playlistFile.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// FRESH is set only after createPlaylist returns, so a failure there leaves the
				// status at LOADING.
				playlist = playlistFile.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null is returned for cancelled, stale, missing or unreadable files. The status set above
		// tells these cases apart.
		return playlist;
	}

	/**
	 * Make the specified playlist the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Volatile for the same reason as playlistFile: onStartCommand and onDestroy cancel it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance ends
	 * as cancelled.
	 */
	private volatile boolean cancelled;

	/** 
	 * Expands the given playlist with the string array resources and broadcasts the result.
	 * @return the expanded playlist, or null if expanding failed or was cancelled
	 * @see Playlist.PlaylistBuilder#expand 
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, 
							int descriptionsResId, int trackTypeResId) {
		Playlist expandedPlaylist = null;
		
		if (playlist != null) {
			// A cancel that arrived before expanding starts skips the resource reads entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return null;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in a field so CANCEL can interrupt expand() while it runs.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (expander != null) {
						String[] resFiles = resources.getStringArray(filesResId);
						String[] resTitles = resources.getStringArray(titlesResId);
						String[] resDescriptions = resources.getStringArray(descriptionsResId);
						String[] resTrackTypes = resources.getStringArray(trackTypeResId);

						// Carry the playlist's properties over to the expanded playlist
						expander.description = playlist.description;
						expander.link = playlist.link;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;

						expandedPlaylist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
					}
				}
			}

			// Cancellation is checked before success, so a cancel overrides a playlist that
			// build() has already returned. The expander field may still hold one from an earlier
			// EXPAND on this instance.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return null;
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				// Make the new "current" playlist available
				if (expandedPlaylist != null) {
					Intent expandIntent = new Intent();
					expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The current playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist get the expanded playlist.
					currentPlaylist = expandedPlaylist;

					expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandIntent);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist.id);
			}
		}
		
		return expandedPlaylist;
	}
	
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	
	static final String EXTRA_ERROR_STATUS = EXTRA_PREFIX + ".STATUS";
	
	/** 
	 * Return true if the playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This and the next two checks read the persisted status, so they work without a reference
		// to the service. EXPANDING counts as both loading and saving.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** 
	 * Return true if the playlist is currently being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is currently being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Writes the playlist into the file filename and broadcasts the result.
	 * @param playlist The Playlist to be written out
	 * @param filename The name of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name ends with ERROR_SAVING and an error broadcast that carries no
		// playlist ID.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While the status is SAVING, onDestroy does not cancel playlistFile, so the write can
		// complete.
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}

		try {
			playlistFile.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Change the playlist status and save it in {@link Radio262678_PlaylistManager#PREFS_FILE}.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError; the persisted copy feeds readStatus in other components.
		this.status = status;
		
		putStatus("STATUS", status);
	}
	
	private LocalBroadcastManager broadcastManager;
	
	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		
		editor.putString(key, status.name());
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		editor.commit();
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The error carries whatever status is current, so callers must call setStatus before
		// broadcastError.
		errorIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here so it exists before the first intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving. Otherwise a load or expand in progress is marked
		// cancelled when the service stops.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 *
	 * <ul> 
	 * 	<li>{@link #ACTION_LOAD} sets the status to {@link PlaylistStatus#LOADING} and broadcasts
	 * 		{@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR}</li>
	 * 	<li>{@link #ACTION_EXPAND} sets the status to {@link PlaylistStatus#EXPANDING} and broadcasts
	 * 		{@link #BROADCAST_PLAYLIST_EXPANDED} or {@link #BROADCAST_ERROR}</li>
	 * 	<li>{@link #ACTION_SAVE} sets the status to {@link PlaylistStatus#SAVING} and broadcasts
	 * 		{@link #BROADCAST_PLAYLIST_SAVED} or {@link #BROADCAST_ERROR}</li>
	 * </ul>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the 24 h default applies; createLoadIntent passes 0 to
				// turn off the age test.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, sDefaultMaxAgeMillisecs);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation takes priority over the load result and sends neither the
					// loaded nor the not-loaded broadcast.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before broadcasting so receivers can fetch the loaded playlist
							// at once.
							currentPlaylist = playlist;

							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the STALE, NOT_FOUND or ERROR_LOADING status that loadPlaylist
						// set.
						notLoadedIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works only on a playlist that was loaded or set earlier. With none, the
				// error broadcast has neither a file name nor an ID.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;
				
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns off saving. A null name passes this test, and savePlaylist
				// then rejects it with ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypeResId);

				if (expandedPlaylist != null && saveAfterExpand) {
					savePlaylist(expandedPlaylist, saveFileName);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is persisted before the work starts, so isSaving is true straight away.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Cancel playlist processing, prevent any further processing and stop the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// the worker is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping leads to onDestroy, which also cancels any loader or expander still
				// running.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before widening to long.
     */
    private static final long sDefaultMaxAgeMillisecs = 24 * 60 * 60 * 1000;
}
