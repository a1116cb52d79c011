/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the is… helpers. Outcomes go out as local broadcasts carrying the filename, playlist id and
 * status name. The playlist from the last successful load or expansion is kept in a static field,
 * which EXPAND reads and SAVE writes out, so both need an earlier LOAD or setLoadedPlaylist. A
 * CANCEL intent is acted on in onStartCommand, which sets flags that the worker checks after
 * loading or expanding.
 */
package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio262870_PlaylistManager extends IntentService {

	//
	// Preferences
	//

	private static final String PREFIX = "com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.";
	/**
	 * Preferences file that holds a single entry under the STATUS key: the name of the last
	 * PlaylistStatus set by any instance of this service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Radio262870.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;		// Playlist load status
	private volatile Playlist.PlaylistLoader		loader;			// PlaylistLoader used
	private volatile Playlist.PlaylistBuilder		expander;		// PlaylistBuilder used for expanding
	private volatile boolean		cancelled;		// Loading playlist canceled

	/**
	 * Static so the playlist outlives this service instance, which stops itself once its intent
	 * queue is empty.
	 */
	private static Playlist	loadedPlaylist;	// Last loaded and expanded playlist

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	private static final String ACTION_BASE = "com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	private static final String EXTRA_BASE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	private static final String BROADCAST_BASE = "com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms (one day), computed in int arithmetic but well within
	 * int range; used only when a LOAD intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

	//
	// Public methods
	//

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so a file loaded
	 * through this intent is never rejected as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio262870_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it reflects the last value any instance
	 * stored, even after the service has stopped. A stored name must match an enum constant,
	 * because valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				result = PlaylistStatus.valueOf(
					prefs.getString(
						STATUS,
						PlaylistStatus.UNKNOWN.name()
					)
				);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
	}

	public Radio262870_PlaylistManager() {
		super("Radio262870_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up a local broadcaster
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancellation is handled here, before the intent is queued, because onHandleIntent processes
	 * intents one after another: a CANCEL reaching the queue would run only after the LOAD or
	 * EXPAND it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel loading/expanding of the playlist
				cancelled = true;
				if (loader != null) {
					// The loader is stopped by setting its state directly, while the builder is
					// stopped through its cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it when it comes
		// up.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS
				);
				Playlist playlist = null;
				// A null or empty filename sets ERROR_LOADING and sends an error broadcast without
				// creating a loader.
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading is still discarded if any cancel flag was raised meanwhile.
					if (
						cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())
					) {
						// Loading was cancelled, either full cancel or playlist expansion canceled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio262870_PlaylistManager.setLoadedPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result leaves the status set by loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING), so receivers read the reason from EXTRA_STATUS.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so a concurrent setLoadedPlaylist cannot swap the
				// source partway through expansion.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					boolean saveAfter = false;
					String loadedPlaylistId = sourcePlaylist.id;
					// The ids default to 0, which is never a valid resource id, and getStringArray
					// throws NotFoundException for unknown ids, so callers must supply all four
					// extras.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns off save-after. A null filename still reads the
					// flag, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder starts with only the id and name, so link, image URL,
							// author and description are copied from the source before the tracks
							// are added.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.link = sourcePlaylist.link;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// A cancelled builder takes priority over its result, so a playlist built
					// after a cancel is neither published nor saved.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before the static field is
						// replaced and before receivers hear of it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio262870_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is in the static field. If nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					loadedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME)
				);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// savePlaylist also stores its loader in this field, so the SAVING check keeps a save in
		// progress from being cancelled when the service is destroyed.
		if (
			(status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isPending() || loader.isRunning())
		) {
			// Cancel the loading task
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (
			(expander != null)
				&& (expander.isPending() || expander.isRunning())
		) {
			// Cancel the expanding task
			expander.cancel();
		}
		super.onDestroy();
	}

	//
	// Private methods
	//

	private void broadcastError(String filename, String playlistId) {
		// EXTRA_STATUS comes from the status field, so callers must call setStatus first. The
		// filename and playlist id extras are added only when they are non-null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	//
	// Playlist Loading/Expanding/Saving
	//

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Captured before the load, so the time spent loading is not counted in the age.
				final long sysTimeAtStart = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader returns null without changing the LOADING status; a failed one
				// sets ERROR_LOADING.
				if (
					loader.isCancelled()
						|| loader.hasFailed()
				) {
					// A cancelled loader returns null and leaves the status at LOADING, while a
					// failed one sets ERROR_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Get duration.
			    final long loaderAge = sysTimeAtStart - loader.timestamp; // Age in milliseconds.
				// A max age of 0 or less disables the staleness check
				if ((maxAgeMillisecs > 0) && ((loaderAge < 0) || (loaderAge > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the loaded playlist before onHandleIntent broadcasts
				// it and stores it in the static field.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (
			(playlist != null)
			&& (filename != null)
			&& (!"".equals(filename))
		) {
			setStatus(PlaylistStatus.SAVING);
            // Replaces the loader kept from loading with one that wraps the playlist to be
            // written.
            loader = new Playlist.PlaylistLoader(playlist);
		    if (loader == null) {
		    	return;
		    }
		    try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
		    } catch (IOException e) {
				e.printStackTrace();
		    }
		}
		// Reached when the playlist or filename is missing or empty, or when save throws
		// IOException. The SAVED path returns before this point.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		// The only broadcast that reports success without a status extra: receivers get just the
		// filename that was written.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

}
