package com.mivorio.dev513556.app519050;

import android.app.AlarmManager;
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
 * This is the service that loads, expands and saves playlists.
 * Results are reported with local broadcasts and the current
 * status is kept in shared preferences.
 */
public class Radio262680_PlaylistManager extends IntentService {
    /**
     * Assigned only through setStatus(). It is volatile because onDestroy() reads it on the main
     * thread while onHandleIntent() writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Radio262680.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.";

    /**
     * Action to start loading of the named playlist.
     * Shared preference status value is set to LOADING
     * Sends a broadcast with status value and playlist filename
     * NOTE: loaded playlist can be obtained with last
     * playlist accessor methods.
     * Service should receive this action by creating an intent
     * with createLoadIntent() static method.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action to expand playlist object and save it if requested.
     * Shared preference status value is set to EXPANDING
     * Sends a broadcast with the playlist id
     * NOTE: expanded playlist can be obtained with last
     * playlist accessor methods.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to save the last playlist.
     * Shared preference status value is set to SAVING
     * Sends a broadcast with the filename
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action to cancel in-progress loading or expanding of a playlist.
     * Uses stopSelf() to stop the service
     * Shared preference status value is not updated and no broadcast
     * is made.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast a playlist load success and the status is FRESH.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast when a playlist was not loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast a playlist expansion success and the status is EXPANDED.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast a playlist was saved and the status is SAVED
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast a playlist action failed.
     * Status will be the failure status
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Intent extra to specify the file to load, expand, or save
     * Use this to send filename
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    /**
     * Intent extra carrying the playlist id
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra to specify the maximum age in milliseconds
     * of the playlist. If the file is older, PlaylistStatus
     * becomes STALE and the playlist is not loaded
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent extra to specify an array resource to use as files
     * for playlist expansion.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra to specify an array resource to use as titles
     * in playlist expansion.
      */
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra to specify an array resource to use as descriptions
     * in playlist expansion.
      */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra to specify an array resource to use as track types
     * in playlist expansion.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra to specify if when expanding the playlist, the file should
     * be saved too
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extra to specify the status of the playlist manager
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";

    /**
     * Static, so a playlist loaded by one service instance is still there for later EXPAND and
     * SAVE intents and for the static accessors.
     */
    private static Playlist lastPlaylist = null;

    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * and set them while onHandleIntent() runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio262680_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio262680_PlaylistManager");
    }

    /**
     * Utility method to make intent for load playlist.
     * No maximum age is set, so the age of the file is not checked.
     * @param ctx context for the intent
     * @param fileName name of the file to load
     * @return intent for this action with the extras set
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(Radio262680_PlaylistManager.ACTION_LOAD, null, ctx,
                    Radio262680_PlaylistManager.class);
        intent.putExtra(Radio262680_PlaylistManager.EXTRA_FILENAME, fileName);
        // 0 turns off the age check. Without this extra, onHandleIntent() defaults to
        // AlarmManager.INTERVAL_DAY (86,400,000 ms).
        intent.putExtra(Radio262680_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist in the named file. If a maximum age is
     * given and the file is older, the status becomes STALE and
     * nothing is loaded.
     * @param fileName name of the file to load
     * @param ageMs maximum age of the file, 0 or less for no limit
     * @return loaded playlist or null if not successful or if
     * saved playlist seems old
     */
    private Playlist loadPlaylist(String fileName, long ageMs) {
        Playlist srcList = null; // playlist we loaded
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                 // The time is taken before open(), so time spent opening does not count toward
                 // the file's age.
                 long t = System.currentTimeMillis();
                 loader.load(this, fileName);
                 // On cancel the status is left as the caller set it, LOADING, and on failure it
                 // becomes ERROR_LOADING. In both cases null is returned.
                 if (!loader.isCancelled() && !loader.hasFailed()) {
                     long lastModified = loader.timestamp;
                     long delta = t - lastModified;
                     // With ageMs = 86,400,000, a file written 2 hours ago (delta 7,200,000) is
                     // read, and one written 25 hours ago is STALE. A modified time in the future
                     // gives a negative delta, which also counts as STALE.
                     if (ageMs <= 0 || (delta >= 0 && delta <= ageMs)) {
                         srcList = loader.getPlaylist(this);
                         setStatus(PlaylistStatus.FRESH);
                         // This runs on the worker thread, before any load broadcast goes out.
                         AudioService.onPlaylistLoaded(srcList);
                     } else {
                         setStatus(PlaylistStatus.STALE);
                     }
                 } else if (!loader.isCancelled()) {
                     setStatus(PlaylistStatus.ERROR_LOADING);
                 }
            } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();    // got an IO error
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return srcList;
    }

     /**
     * Method to get current status of playlist manager
     * as stored in the shared preferences.
     * @param ctx context used to read the status
     * @return current playlist manager status
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences mPrefs =
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN. Stored values are enum names, so renaming a PlaylistStatus
        // constant makes valueOf() throw for values already saved.
        if (mPrefs != null && mPrefs.contains(STATUS_KEY)) {
                String codeName =
                    mPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(codeName);
        }
        return status;
    }
    public static String getActionPrefix() {
        return Radio262680_PlaylistManager.ACTION_PREFIX;
    }
    /**
     * Method to set last playlist
     * @param playlist playlist to keep
     */
    static void setLastPlaylist(Playlist playlist) {
        Radio262680_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * Utility method to save the playlist.
     * @param playlist the playlist to save
     * @param name filename for save; null or blank reports an error
     */
    private void savePlaylist(Playlist playlist, String name) {
        boolean saved = false;
        // A null playlist or a null or empty name skips saving and ends in ERROR_SAVING with an
        // error broadcast.
        if (playlist != null && name != null && !"".equals(name)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by the saving loader, and onDestroy() leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, name);
                // Set only once save() returns without an IOException. An IOException falls
                // through to the error branch below.
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(name);
            } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
        }
    }

    /**
     * Utility method to put the status in the SharedPrefs.
     * Should use this method so the same value that was put will also
     * be sent in the broadcast as the getStatus call could return
     * different values if delayed in the broadcasting thread
     * @param status status to put
     *
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Broadcast that the playlist was saved.
     */
    private void broadcastPlaylistSaved(String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Utility method to put the status in the SharedPrefs.
     * @param key for the value
     * @param status status to put
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences mPrefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (mPrefs != null) {
            SharedPreferences.Editor edit = mPrefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() writes synchronously, so getStatus() called right after this sees the
                // new value. Blocking is acceptable because this runs on the worker thread.
                edit.commit();
            }
        }

    }
     /**
     * Broadcast an error intent carrying the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the value from the last setStatus() call, so it matches what was just written to
        // the preferences.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Utility method to get last loaded playlist.
     * @return playlist or null if none
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Method you can use to determine if playlist manager is in the middle
     * an expansion phase.
     * @return true if expansion phase
     *
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Method you can use to determine if playlist manager is in the middle
     * an expansion or loading phase.
     * @return true if expansion or loading phase
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

     /**
     * Method to inquire if playlist mgr is saving or expanding playlist
     * @return true if saving or expanding playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Always called when service is created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system when the service is no longer in use and is being destroyed.
     * Cancels a running load unless a save is in progress, and a running expansion.
     */
    @Override
    public void onDestroy() {
        // A running save is not cancelled here, because the loader field then holds the saving
        // loader.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Method is a queued task to load, expand or save a playlist and
     * is called when this service gets an intent
     * @param intent the intent passed to the service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(
                        Radio262680_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent, the maximum age is one day. createLoadIntent() always
                // sends 0, which means no limit.
                long ageMs = intent.getLongExtra(
                        Radio262680_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                Playlist list = null;
                if (fileName != null && !"".equals(fileName)) {
                    list = loadPlaylist(fileName, ageMs);
                    // A CANCEL handled in onStartCommand() can arrive during the load, so all
                    // three cancel flags are checked after it returns.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (list != null) {
                            if (list != null) {
                                Intent outIntent = new Intent();
                                outIntent.setAction(
                                        Radio262680_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers can fetch the list
                                // through getLastPlaylist().
                                Radio262680_PlaylistManager.setLastPlaylist(list);
                                outIntent.putExtra(EXTRA_FILENAME, fileName);
                                outIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                                broadcastManager.sendBroadcast(outIntent);
                            }
                        } else {
                            Intent outIntent = new Intent();
                            outIntent.setAction(
                                    Radio262680_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            outIntent.putExtra(EXTRA_STATUS, status.name());
                            outIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    } else {
                        // Reached even when a list was read. AudioService has already been told in
                        // loadPlaylist(), but lastPlaylist is not replaced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the last loaded playlist, so a successful LOAD or
                // setLastPlaylist() must come first.
                Playlist srcList = lastPlaylist;
                if (srcList != null) {
                    String srcId = srcList.id;
                    Playlist expList = null;
                    // Each resource id defaults to 0, which is never a valid resource id, so
                    // getStringArray() throws Resources.NotFoundException unless all four extras
                    // are given.
                    int filesResId = intent.getIntExtra(
                            Radio262680_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                        Radio262680_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                        Radio262680_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            Radio262680_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String safeName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables saving. A null name still passes here, and
                    // savePlaylist() then reports ERROR_SAVING.
                    boolean saveIt = "".equals(safeName)?
                            false:intent.getBooleanExtra(
                                    Radio262680_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcList.id);
                        return;
                    } else if (srcList != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // expand the playlist
                            expander = new Playlist.PlaylistBuilder(srcList.id, srcList.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[]  descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // carry over the current properties to the expanded playlist
                                expander.description = srcList.description;
                                expander.imageUrl = srcList.imageUrl;
                                expander.author = srcList.author;
                                expander.link = srcList.link;
                                expList = expander.addTracks(files, titles, descriptions, trackTypes).build();
                             }
                        }
                    }
                    // The builder may be cancelled from the main thread while tracks are added.
                    // That case is reported as CANCELLED_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expList != null) {
                           setStatus(PlaylistStatus.EXPANDED);
                           // AudioService receives the expanded list.
                           AudioService.onPlaylistExpanded(expList);
                           if (expList != null) {
                               Intent outIntent = new Intent();
                               outIntent.setAction(Radio262680_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                               outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                               // This replaces lastPlaylist, so a later SAVE writes the expanded
                               // list.
                               Radio262680_PlaylistManager.setLastPlaylist(expList);
                               outIntent.putExtra(Radio262680_PlaylistManager.EXTRA_PLAYLIST_ID,
                                       expList.id);
                               broadcastManager.sendBroadcast(outIntent);
                           }
                           // The save runs after the expanded broadcast, so the final status is
                           // SAVED or ERROR_SAVING.
                           if (saveIt) {
                               savePlaylist(expList, safeName);
                           }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, srcId);
                        }
                    } else {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, srcId);
                    }
                } else {
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null lastPlaylist ends in ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand() runs on the main thread, so cancelling takes effect at once
                // instead of waiting behind queued work. The flag is never reset for this
                // instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The service is stopped, onDestroy() runs, and intents still queued are not
                // handled.
                stopSelf();
            }
        }
        // Calling super is required, since it queues the intent for onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }
}
