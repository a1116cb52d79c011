/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each step in two ways: it writes a PlaylistStatus to private SharedPreferences, and
 * it sends local broadcasts. A load keeps its result in the static lastPlaylist. An expand later
 * reads that field, rebuilds the playlist's tracks from resource string arrays and stores the new
 * playlist back. A save writes whatever lastPlaylist holds at that moment. Cancel intents are
 * caught in onStartCommand on the main thread rather than queued, and they reach the running work
 * through the volatile loader, expander and cancelled fields.
 */
package com.mivorio.dev513556.app519050;

import static com.mivorio.dev513556.app519050.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio263555_PlaylistManager extends IntentService {
	/**
	 * Actions accepted by onHandleIntent; ACTION_CANCEL acts immediately in onStartCommand instead
	 * of waiting behind queued work.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions, each sent through LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";


	/**
	 * Extra keys: the filename and max age drive a load, the four resource ids drive an expand,
	 * and the status and playlist id are attached to outgoing broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";

	/**
	 * Name of the SharedPreferences file that setStatus writes and readStatus reads, both under
	 * the STATUS_PREF key.
	 */
	private static final String PLAYLISTMANAGER_PREFS = "com.mivorio.dev513556.app519050.Radio263555.PlaylistManager";
	private static final String PLAYLISTMANAGER_PREFS_PREFIX = "com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.";
	private static final String STATUS_PREF = "STATUS";

    /**
     * All factors are int, but 86,400,000 fits well inside the int range, so the product is exact
     * before it widens to long.
     */
    public static final long ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    /**
     * Mirrors the value last written to preferences; volatile because the worker thread writes it
     * and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Replaced for every load and save, and read from onStartCommand and onDestroy so a cancel can
     * reach the loader that is currently running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once a cancel sets this flag, nothing in this class clears it, so it holds for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static so that the playlist outlives a single service instance and is shared with callers
     * through getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;


    public Radio263555_PlaylistManager() {
		super("Radio263555_PlaylistManager");
	}

	/**
	 * Builds an intent for startService that requests a load. A max age of 0 makes loadPlaylist
	 * skip its staleness check entirely.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Radio263555_PlaylistManager.ACTION_LOAD, null, context, Radio263555_PlaylistManager.class);
		loadIntent.putExtra(Radio263555_PlaylistManager.EXTRA_FILENAME, filename);
		// Set max age to 0 so freshness doesn't matter.
		loadIntent.putExtra(Radio263555_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns a playlist only when the load succeeds, was not cancelled and is fresh enough; in
	 * every other case it returns null with status set to FRESH's alternatives. A cancel without a
	 * failure leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the playlist's age is measured from the moment the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or error loading -- do nothing with the result.
                    if (loader.hasFailed()) {
                        setStatus(ERROR_LOADING);
                    }
                } else {
                    long howOld = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp two days old, howOld is
                    // 172,800,000, so the status becomes STALE and null is returned. A negative
                    // age, meaning a timestamp in the future, is also treated as stale.
                    if (maxAge > 0 && (howOld < 0 || howOld > maxAge)) {
                        setStatus(STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
    			setStatus(NOT_FOUND);
            } catch (IOException e) {
    			e.printStackTrace();
    			setStatus(ERROR_LOADING);
    		}
        }
        return result;
    }

	/**
	 * Returns UNKNOWN when the key is absent. A stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Radio263555_PlaylistManager.PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Radio263555_PlaylistManager.STATUS_PREF)) {
        	String name = sharedPreferences.getString(Radio263555_PlaylistManager.STATUS_PREF, UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
		return result;

    }

	public static String getPrefix() {
		return PLAYLISTMANAGER_PREFS_PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		Radio263555_PlaylistManager.lastPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or no playlist, ends in ERROR_SAVING plus an error broadcast.
	 * Otherwise the saving loader replaces the loader field, which is why onDestroy checks for
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
	}

	/**
	 * Updates the field and the preference together, so other components can poll the state with
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		writeStatusPref(STATUS_PREF, status);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
		        // commit blocks until the write finishes, so a readStatus call made afterwards
		        // sees the new value; this runs on the worker thread.
		        editor.commit();
	        }
	    }
	}

	/**
	 * Carries the current status name so receivers can tell which stage failed; the filename and
	 * playlist id are attached only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
        // EXPANDING counts as loading here, and isSaving counts it too, because an expand can end
        // in a save.
        PlaylistStatus status = readStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

    @Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast helper relies on this, so onCreate must run before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // A loader that is saving is left to finish; only a pending or running load is marked
        // cancelled.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first, so isLoading reports true even while the filename is
				// being validated.
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Get max age -- if none was given, use default value.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The check also looks at an expander left over from an earlier expand, so a
					// cancelled expand makes later loads in the same instance report
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
				    	broadcastError(filename, null);
					} else {
						if (playlist != null) {
	                        if (playlist != null) {
		                        Intent msg = new Intent();
		                        msg.setAction(BROADCAST_PLAYLIST_LOADED);
		                        msg.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so a receiver of PLAYLIST_LOADED can
								// fetch it with getLastPlaylist.
								lastPlaylist = playlist;
	                            msg.putExtra(EXTRA_FILENAME, filename);
	                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                            broadcastManager.sendBroadcast(msg);
	                        }
						} else {
	                        Intent msg = new Intent();
	                        msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        msg.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Here status holds whatever loadPlaylist set, such as STALE,
	                        // NOT_FOUND or ERROR_LOADING, or LOADING after a cancel.
	                        msg.putExtra(EXTRA_STATUS, status.name());
	                        msg.putExtra(EXTRA_FILENAME, filename);
	                        broadcastManager.sendBroadcast(msg);
						}
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// Get up-to-date info from the static variable, as it could have changed.
				Playlist playlist = lastPlaylist;
				if (playlist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Since this is a cancel-able activity, we need to record the playlist id
					// from the playlist that we intend to expand at the get-go.
					String playlistId = playlist.id;
					// Look up the resource ids from the intent's extras.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If the flag is also set, savePlaylist then
					// rejects the null and reports ERROR_SAVING after a successful expand.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						// Expansion was cancelled and status was already set.
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Id, title, description, repeat and shuffle are carried over from the
							// source, so only the tracks change.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null){
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
					            expander.description = playlist.description;
					            expander.repeatMode = playlist.repeatMode;
					            expander.shuffleMode = playlist.shuffleMode;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins even when build() produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Broadcast playlist expanded message
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later
							// ACTION_SAVE writes the expanded tracks.
							lastPlaylist = expandedPlaylist;
							msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(msg);
						}
						// The save runs after the broadcast, so status moves from EXPANDED through
						// SAVING to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null,  playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// Get Playlist from possibly-up-to-date static variable.
				Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
            }
		}
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
