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
 * {@link IntentService} responsible for loading, expanding and
 * saving playlists in the background (on a different thread to the UI).
 * Broadcasts Intents when a Playlist is loaded, expanded, saved, or an error occurs.
 */
public class Radio251733_PlaylistManager extends IntentService {
	// Prefix of the actions and broadcasts sent to and from the PlaylistManager
	private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.";
	// Prefix of the Intent extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";

	/**
	 * Action for the Intent that the client uses to load a playlist.
	 * Include an EXTRA_FILENAME with the name of the playlist to load.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Extra that specifies the name of the playlist file to load, save or save after expanding.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Extra used to specify the maximum age (in milliseconds) of a cached playlist file to be used.
	 * If the age exceeds this amount of time, the cached file is considered too old,
	 * the playlist is not loaded and the PLAYLIST_NOT_LOADED broadcast is sent.
	 * Any value less than or equal to 0 indicates the cached file can be used regardless of age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Action for the Intent that the client uses to expand the shared playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Extras that specify the string array resource IDs used to expand the Playlist:
	 * one for the files, one for the titles, one for the descriptions and one for
	 * the track types.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra that indicates whether the PlaylistManager should automatically save
	 * the expanded Playlist to the file named in EXTRA_FILENAME. Defaults to
	 * false if not specified.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/** 
	 * Action for the Intent that the client uses to save a Playlist to a file.
	 * PlaylistManager uses its internal static Playlist object (loaded using ACTION_LOAD
	 * or ACTION_EXPAND).
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Action for an Intent that's sent to the PlaylistManager to cancel any pending
	 * operation (LOAD, SAVE or EXPAND).
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Broadcast sent back to the UI thread when a playlist has successfully been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Sent instead of PLAYLIST_LOADED to indicate that the Playlist wasn't loaded.
	 * The status is placed in the EXTRA_STATUS Intent extra.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** 
	 * Broadcast sent back to the UI thread when a Playlist has successfully been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent back to the UI thread when a Playlist has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Generic broadcast sent back to the UI thread when an error occurs 
	 * (any type of error, including a cancelled operation).
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives each service instance. EXPAND and SAVE read it, and LOAD
	 * and EXPAND replace it only after an uncancelled success.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * These fields are volatile because onStartCommand() writes them on the main thread while
	 * onHandleIntent() reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing here resets this flag, so once CANCEL arrives every later LOAD and EXPAND on this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	
	static void setSharedPlaylist(Playlist newPlaylist) {
		sharedPlaylist = newPlaylist;
	}
	
	/**
	 * The name given to super names the worker thread.
	 */
	public Radio251733_PlaylistManager() {
		super(Radio251733_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an Intent that loads the named playlist regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio251733_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 accepts a cached file of any age, overriding the one-day default used when the extra
		// is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist newPlaylist = null;
				final String filename = intent.getStringExtra(Radio251733_PlaylistManager.EXTRA_FILENAME);
				// Default age is 1 day (1000 milliseconds * 60 seconds per minute * 60 minutes per hour * 24 hours per day)
				final long maxAge = intent.getLongExtra(Radio251733_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);
				// For a null or empty name, the error broadcast carries no filename extra.
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Create and broadcast Intent if Playlist is loaded and hasn't been cancelled
				if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = newPlaylist;
							newIntent.putExtra(Radio251733_PlaylistManager.EXTRA_FILENAME, filename);
							newIntent.putExtra(Radio251733_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(newIntent);
						}
						return;
					}
					// newPlaylist is null here
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist().
					newIntent.putExtra(Radio251733_PlaylistManager.EXTRA_STATUS, status.name());
					newIntent.putExtra(Radio251733_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(newIntent);
				}
				else {
					// Cancellation takes precedence over a successful load. The loaded playlist is
					// dropped and sharedPlaylist keeps its old value.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} // action == ACTION_LOAD
			else if (ACTION_EXPAND.equals(action)) {
				Playlist resultPlaylist = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read the static field once so the whole expansion uses one source, even if
				// setSharedPlaylist() runs meanwhile.
				final Playlist sourcePlaylist = sharedPlaylist;
				
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // can't send playlistId here
					return;
				}
				String playlistId = sourcePlaylist.id;

				// Callers must supply all four IDs. 0 is not a valid resource ID, and
				// getStringArray() throws Resources.NotFoundException for it.
				final int _files = intent.getIntExtra(Radio251733_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int _titles = intent.getIntExtra(Radio251733_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int _descriptions = intent.getIntExtra(Radio251733_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int _trackTypes = intent.getIntExtra(Radio251733_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Radio251733_PlaylistManager.EXTRA_FILENAME);
				boolean save = false;
				// A null filename still reads the flag. savePlaylist() then rejects the null name
				// with ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(Radio251733_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					final Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							String[] files = r.getStringArray(_files);
							String[] titles = r.getStringArray(_titles);
							String[] descriptions = r.getStringArray(_descriptions);
							String[] trackTypes = r.getStringArray(_trackTypes);
							// Copy the source Playlist's fields to the PlaylistBuilder
							expander.link = sourcePlaylist.link;
							expander.author = sourcePlaylist.author;
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancelled while expanding?
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (resultPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(resultPlaylist);
					if (resultPlaylist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers calling getSharedPlaylist()
						// see the expanded playlist.
						sharedPlaylist = resultPlaylist;
						newIntent.putExtra(Radio251733_PlaylistManager.EXTRA_PLAYLIST_ID, resultPlaylist.id);
						broadcaster.sendBroadcast(newIntent);
					}
					// Saving happens after the EXPANDED broadcast, so a save failure arrives as a
					// separate ERROR broadcast.
					if (save) {
						savePlaylist(resultPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} // action == ACTION_EXPAND
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(Radio251733_PlaylistManager.EXTRA_FILENAME));
			} // action == ACTION_SAVE
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Loads a playlist from the specified file.
	 * 
	 * @param filename Filename to load the Playlist from
	 * @param maxAgeMillisecs Maximum age of the cached file, or 0 or less for any age
	 * @return A new Playlist object or null if it wasn't loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		try {
			// The time is taken before loading, so a slow load doesn't add to the file's measured
			// age.
			final long currentTime = System.currentTimeMillis(); // milliseconds since 1970
			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed()) {
				// newPlaylist remains null
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			else {
				long oldness = currentTime - loader.timestamp;
				// Is the playlist too old?
				if (maxAgeMillisecs > 0L // Note: maxAge <= 0 means any age is accepted
						&& (oldness < 0L || oldness > maxAgeMillisecs) ) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					Playlist newPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(newPlaylist);

					return newPlaylist;
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}
	
	/**
	 * Saves the supplied playlist using the supplied filename.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); // no playlist ID available for sending back
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving. onDestroy() leaves it running while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// If an error occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); // no playlist ID available for sending back
		return;
	}
	
	/**
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every change is persisted so static callers of readStatus() see it without a service
		// instance. commit() writes synchronously.
		savePreference(SHARED_PREF_STATUS, status);
	}
	
	/**
	 * Broadcasts a BROADCAST_PLAYLIST_SAVED intent to the UI thread.
	 * Broadcasts are local to the app (not visible to other apps).
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(Radio251733_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(newIntent);
	}

	// Shared preferences for this class
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev513556.app519050.Radio251733.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	// Read a preference value
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(SHARED_PREF_STATUS)) {
			// valueOf() throws IllegalArgumentException if the stored name matches no constant, so
			// renaming a PlaylistStatus constant breaks stored values.
			status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// Save a preference value
	private void savePreference(String prefName, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(prefName, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts a BROADCAST_ERROR intent to the UI thread.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the status at the moment of sending, set by the caller just before.
		newIntent.putExtra(Radio251733_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(Radio251733_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			newIntent.putExtra(Radio251733_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(newIntent);
	}
	
	/**
	 * @return the playlist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Indicates whether the stored status says a Playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the stored status says a Playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Indicates whether the stored status says a Playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the action prefix to include with the actions being sent to and from
	 * the PlaylistManager.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this local manager, so only receivers in this process get
		// them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Make sure any loader or expander is stopped
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Set cancellation flag now, so even if there's no loader or
			// expander yet, no further sub-operation happens from this point
			// (onStartCommand() runs on a different thread to onHandleIntent())
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) expander.cancel();
				stopSelf();
			}

		}

		// CANCEL is still passed on and queued for onHandleIntent(), where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
