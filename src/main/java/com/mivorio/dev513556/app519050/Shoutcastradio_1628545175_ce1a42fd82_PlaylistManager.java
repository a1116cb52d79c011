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
 * Handles one request at a time on the IntentService worker thread. Every step is written to
 * shared preferences through setStatus(), so readStatus() can report progress without a running
 * service.
 */
public class Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager extends IntentService {
	
	// Actions of this service. These actions can be set in Intent objects passed to the service using
	// startService().
	private static final String ACTION = getActionPrefix() + "action.";
	// Load an existing playlist from a file. This service calls PlaylistLoader to load a playlist from a file into a
	// Playlist object. 
	private static final String ACTION_LOAD = ACTION + "LOAD";
	// Expand a loaded playlist. This service calls PlaylistBuilder to generate a Playlist object from the tracks
	// in a loaded playlist.
	private static final String ACTION_EXPAND = ACTION + "EXPAND";
	// Cancel loading or expanding the playlist.
	private static final String ACTION_CANCEL = ACTION + "CANCEL";
	// Save the loaded or expanded playlist to a file.
	private static final String ACTION_SAVE = ACTION + "SAVE";

	// Extras sent with ACTION_LOAD requests.
	// Name of the playlist file to load.
	private static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
	// If > 0, then the age of the file being loaded must be <= EXTRA_MAX_AGE_MILLISECS
	private static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
	// Extras sent with ACTION_EXPAND requests.
	private static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
	// Save the expanded playlist to a file after expanding it. Requires that the file name
	// be in the EXTRA_FILENAME extra.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
	
	// Preference file that stores the latest status in case the service is stopped by the system.
	private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager";
	// Preference keys
	private static final String KEY_STATUS = "STATUS";

	// Broadcasts sent to other components by this service. These actions are set in the Intent objects sent
	// by sendBroadcast().
	private static final String BROADCAST = getActionPrefix()+ "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	// Extras sent with broadcasts of playlists.
	// The PlaylistStatus value sent with error and "not loaded" broadcasts.
	private static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";
	// ID of the playlist a broadcast refers to.
	private static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";

	/**
	 * Static, so the loaded or expanded playlist outlives this service instance. ACTION_EXPAND and
	 * ACTION_SAVE read it, and building a loaded or expanded broadcast replaces it.
	 */
	private static Playlist sharedPlaylist = null;
	
	// Stores the latest status of background processing.
	private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Instance of PlaylistLoader used to load playlist files. The instance variable makes it available
	// for cancellation when the service is stopping. 
	private volatile Playlist.PlaylistLoader loader;
	// Instance of PlaylistBuilder used to expand playlists. The instance variable makes it available
	// for cancellation when the service is stopping. 
	private volatile Playlist.PlaylistBuilder expander;
	// When set to true inside onStartCommand() the service cancels loading / expanding in onHandleIntent()
	// and returns an applicable status and broadcast.
	private volatile boolean cancelled;
	// LocalBroadcastManager used to send broadcasts to other components in-process.
	private LocalBroadcastManager broadcastManager;
	
	// Prefix of the action names of this service.
	public static String getActionPrefix() {
		return "com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.";
	}

	/**
	 * Extra keys use this prefix, not the action prefix, so clients must build extra names from
	 * this one.
	 */
	private static String getExtraPrefix() {
		return "com.mivorio.dev513556.app519050.PlaylistManager.extra.";
	}

	// Creates an intent that loads the given playlist file regardless of its age.
	static Intent createLoadIntent(Context context, String fileName) {
		// A max age of 0 turns off the age check in loadPlaylist(). When the extra is absent,
		// onHandleIntent() falls back to 24 hours.
		Intent result = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	public Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager() {
		super("Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get a local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saver, so it is not marked cancelled while the
		// status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// IntentService automatically handles off-loading Intents to its separate execution thread so the normal
	// lifecycle method onHandleIntent() handles the work normally run in onStartCommand().
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Update status for client
				setStatus(PlaylistStatus.LOADING);
				// Get the requested playlist file name
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Get the max age in msecs for the request
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L*60L*60L*24L));
				Playlist playlist = null;
				// A null or empty name ends the request with ERROR_LOADING. A null name also
				// leaves the file name extra out of the error broadcast.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// This is checked after the blocking load returns. Either the cancel flag or a
				// cancelled loader or expander counts as cancelled.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					// Loading or expanding was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Notify clients of the result.
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, fileName);
				} else {
					// The status extra holds whatever loadPlaylist() set: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					// Broadcast the error
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared playlist, so a load must have stored one first.
				Playlist playlist = sharedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four IDs must be supplied. With the default 0, getStringArray() throws
				// Resources.NotFoundException.
				int songsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String intentFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null name passes this check, but savePlaylist() then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(intentFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Send error broadcast
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so that onStartCommand() and onDestroy() can cancel it
						// while addTracks() and build() run.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							// Get strings to pass to expander
							String[] songs = resources.getStringArray(songsResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander takes its stream settings from the loaded playlist.
							expander.link = playlist.link;
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							// Expand the playlists
							playlist = expander.addTracks(songs, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				// Cancellation during the build wins over any result it returned.
				if ((expander != null) && (expander.isCancelled())) {
					// Playlist creation was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Send error broadcast
					broadcastError(null, playlistId);
					return;
				}
				// We have the playlist 
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Hand the expanded playlist to the player service
					AudioService.onPlaylistExpanded(playlist);
					// Notify clients of the result.
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}

					// Save the expanded playlist, if that was requested.
					if (saveAfterExpanding) {
						// Saving moves the stored status on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED does not stay the last value.
						savePlaylist(playlist, intentFileName);
					}
				} else {
					// Expansion failed for another reason
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Send error broadcast
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist currently holds. A null playlist ends in
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand(Intent, int, int) handles cancels
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a request
		// already running on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the IntentService immediately
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Returns UNKNOWN if nothing was stored. valueOf() throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Default value for status
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Restore previous status from shared prefs
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusName = prefs.getString(KEY_STATUS, result.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	/**
	 * Expanding also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null on cancel, loader failure, stale file or IO error, and the status tells which.
	 * On success the status is FRESH and AudioService gets the playlist before any broadcast is
	 * sent.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) { 
			try {
				// The clock is read before the file is read, so read time does not add to the
				// file's age.
				long fileTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long fileAge = fileTime - loader.timestamp;
				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the
				// file is STALE. A timestamp in the future (negative age) is also STALE. A max age
				// of 0 or less skips the check.
				if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
					this.setStatus(PlaylistStatus.STALE);
					return result;
				} else {
					result = loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}
		return result;
	}
	
	/**
	 * Every path ends with exactly one broadcast: saved or error. The loader field is reused to
	 * wrap the playlist for writing.
	 */
	private void savePlaylist(Playlist playlist, String intentFileName) {
		// Attempt to save the playlist only if it exists and the filename is valid
		boolean validFileName = (intentFileName != null && !"".equals(intentFileName));
		if (playlist != null && validFileName) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
		} else { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(intentFileName, null);
			return;
		}
		if (loader != null) {
			try {
				loader.save(this, intentFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(intentFileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(intentFileName, null);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		Intent loadedIntent = getPlaylistLoadedIntent(playlist, fileName);
		if (loadedIntent != null) {
			// Broadcast the result
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		// Broadcast the result
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent expandedIntent = getPlaylistExpandedIntent(playlist);
		if (expandedIntent != null) {
			// Broadcast the result
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}

	/**
	 * The status extra is read from the field, so callers call setStatus() first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			// File name applies only to loads and saves, not expands
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			// Playlist ID applies only to expands, not loads or saves
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast the error
		broadcastManager.sendBroadcast(broadcast);
	}

	// Creates a "playlist expanded" broadcast
	private Intent getPlaylistExpandedIntent(Playlist playlist) {
		Intent result = null;
		if (playlist != null) {
			result = new Intent();
			result.setAction(BROADCAST_PLAYLIST_EXPANDED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			// Besides building the intent, this replaces the shared playlist with the expanded
			// one.
			sharedPlaylist = playlist;
			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		return result;
	}

	// Creates a "playlist loaded" broadcast
	private Intent getPlaylistLoadedIntent(Playlist playlist, String fileName) {
		Intent result = null;
		if (playlist != null) {
			result = new Intent();
			result.setAction(BROADCAST_PLAYLIST_LOADED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			// Besides building the intent, this replaces the shared playlist with the loaded one.
			sharedPlaylist = playlist;
			result.putExtra(EXTRA_FILENAME, fileName);
			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		return result;
	}

	// Sets the status field and persists it
	private void setStatus(PlaylistStatus status) {
		// Update status field
		this.status = status;
		// Persist the current status
		storeStatus(KEY_STATUS, status);
	}
	
	// Stores a status value in the status file.
	private void storeStatus(String key, PlaylistStatus status) {
		// commit() writes synchronously, so readStatus() from another thread sees the new value as
		// soon as setStatus() returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
