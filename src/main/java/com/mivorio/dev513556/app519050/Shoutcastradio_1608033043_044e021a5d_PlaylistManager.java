/*
 * Background service that loads, expands and saves a playlist. It handles one intent at a time on
 * a worker thread and reports each outcome through local broadcasts. Load reads a file through a
 * PlaylistLoader and checks its age. Expand rebuilds the current playlist with tracks from four
 * string-array resources and can save the result, and save writes the current playlist to a file.
 * The loaded or expanded playlist is kept in a static field, and each status change is also
 * written to shared preferences so static helpers can query progress without a service instance. A
 * cancel intent is caught in onStartCommand on the main thread, where it flags the loader or
 * builder that is in use.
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

public class Shoutcastradio_1608033043_044e021a5d_PlaylistManager extends IntentService {
    
    private static final String MANAGER_ID = "com.mivorio.dev513556.app519050.Shoutcastradio_1608033043_044e021a5d.PlaylistManager.";
    private static final String BROADCAST_ID = "com.mivorio.dev513556.app519050.Shoutcastradio_1608033043_044e021a5d.PlaylistManager.broadcast.";
    private static final String ACTION_ID = "com.mivorio.dev513556.app519050.Shoutcastradio_1608033043_044e021a5d.PlaylistManager.action.";
    private static final String EXTRA_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.";

    /**
     * Default age limit when a load intent has no max-age extra: 24*60*60*1000 = 86,400,000 ms,
     * one day. Intents built by createLoadIntent never hit it, because they pass 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ID + "PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ID + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ID + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ID + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = BROADCAST_ID + "ERROR";

    public final static String EXTRA_STATUS = EXTRA_ID + "STATUS";
    public final static String EXTRA_FILENAME = EXTRA_ID + "FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_ID + "PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = EXTRA_ID + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_ID + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ID + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ID + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_ID + "MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ID + "SAVE_AFTER_EXPANDING";

    private final static String ACTION_LOAD = ACTION_ID + "LOAD";
    private final static String ACTION_SAVE = ACTION_ID + "SAVE";
    private final static String ACTION_EXPAND = ACTION_ID + "EXPAND";
    private final static String ACTION_CANCEL = ACTION_ID + "CANCEL";

    private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1608033043_044e021a5d.PlaylistManager";    
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread to cancel work.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a cancel intent and never cleared, so every later load or expand handled by this
     * service instance reports as cancelled.
     */
    private volatile boolean stopRequested;
    
    /**
     * Static so it outlives service instances, since an IntentService stops once its queue
     * empties. Expand reads the playlist that an earlier load left here.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    public Shoutcastradio_1608033043_044e021a5d_PlaylistManager() {
        super("Shoutcastradio_1608033043_044e021a5d_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1608033043_044e021a5d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns UNKNOWN when setStatus has never stored a value. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix() {
        return MANAGER_ID;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Keeps the in-memory copy, used by broadcastError, in step with the persisted copy, used by
     * readStatus. commit writes synchronously, so the status is stored before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PREF_STATUS, s);
    }
    
    private void saveStatus(String propertyName, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(propertyName, s.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name tells receivers which stage failed or was cancelled. Filename and
     * playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: the loader is marked cancelled only when the
        // status is something other than SAVING. A pending or running builder is cancelled in
        // every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	Playlist playlist = null;
            	// A null or empty filename fails at once, before any loader is created.
            	if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the blocking load returns and overrides any
                    // result. The builder field may still hold a builder from an earlier expand in
                    // this instance, and its cancelled state counts too.
                    if (stopRequested || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // broadcast the loaded playlist through the local broadcast manager
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers that call
                                // getCurrentPlaylist already see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on whatever the last load or expand left in the static field. With
                // none, it ends in ERROR_EXPANDING with no filename or id.
                Playlist playlist = currentPlaylist;
                
                if (playlist != null) {
                    String playlistId = playlist.id;
                    
                    // The intent must carry all four array resource ids. A missing one defaults to
                    // 0, and getStringArray throws Resources.NotFoundException for that id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes the
                    // empty-string test, and savePlaylist then ends in ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel already received by this instance stops the expand before any
                    // resources are read.
                    if (stopRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before building so a cancel from
                                // onStartCommand or onDestroy can reach it while addTracks and
                                // build run. Id, name, description, author and image URL are
                                // carried over, and only the tracks come from resources.
                                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (builder != null) {
	                                String[] files = resources.getStringArray(filesResId);
	                                String[] titles = resources.getStringArray(titlesResId);
	                                String[] descriptions = resources.getStringArray(descriptionsResId);
	                                String[] trackTypes = resources.getStringArray(trackTypesResId);
	                                Playlist.PlaylistBuilder currentBuilder = builder;
	                                currentBuilder.description = playlist.description;
	                                currentBuilder.author = playlist.author;
	                                currentBuilder.author = playlist.author;
	                                currentBuilder.imageUrl = playlist.imageUrl;
	                                expandedPlaylist = currentBuilder.addTracks(files, titles, descriptions, trackTypes).build();
	                            }
                            }
                        }
                    }
                    // Checked before the result, so a builder cancelled mid-build is reported as
                    // cancelled even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // This is called with the expanded playlist before currentPlaylist is
                            // replaced by it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs after the expanded broadcast, so receivers get EXPANDED
                            // first and then SAVED or an error. The status passes through SAVING
                            // in between.
                            if (save)
                                savePlaylist(expandedPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds. A null playlist or an empty
                // filename yields ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as the intent arrives, so it can interrupt work that
            // onHandleIntent is still doing. The intent is still passed to super and later reaches
            // onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                stopRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                	builder.cancel();
                stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns null when the playlist is cancelled, failed, stale, missing or unreadable. The
     * status is set for failed, stale, missing and I/O cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	// Assigned to the field before load starts so a cancel on the main thread can mark it
    	// CANCELLED mid-read.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// Taken before reading, so the age compares the file's timestamp with the time the
	    		// load began.
	    		long utcTimestamp = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (loader.hasFailed())
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		// A cancelled load returns null without changing the status, which is still
	    		// LOADING, and onHandleIntent then reports CANCELLED_LOADING.
	    		if (loader.isCancelled() || loader.hasFailed())
	    			return null;
	    		long ageMilliSecs = utcTimestamp - loader.timestamp;
	    		// Example with the default limit: a file stamped 2 hours ago gives an age of
	    		// 7,200,000 ms, within 86,400,000, so it is FRESH; one stamped 25 hours ago is
	    		// STALE. A future timestamp gives a negative age and counts as STALE unless the
	    		// limit is 0 or less.
	    		if (maxAgeMillisecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMillisecs)) {
	        		playlist = loader.getPlaylist(this);
	        		setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is told here, before onHandleIntent stores the playlist as
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    
	    		} else {
	                setStatus(PlaylistStatus.STALE);
	    		}
	    	} catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	return playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an I/O error falls through to ERROR_SAVING.
     * Only a completed save returns early with SAVED. The new loader replaces the field, so a
     * cancel during the save targets it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
