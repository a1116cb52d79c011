/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and may reject it as stale by its timestamp. An expand builds a larger
 * playlist from four string-array resources with Playlist.PlaylistBuilder and can then save it.
 * The static currentPlaylist is the shared state: a successful load or expand replaces it, and
 * expand and save read it. Each status change is written to SharedPreferences, so the static
 * status checks work from any context without binding to the service.
 */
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

public class Shoutcastradio_1628594611_e89e87434b_PlaylistManager extends IntentService {

    /**
     * Base for every action and broadcast name and for the preferences file name.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628594611_e89e87434b";
    private static final String CLASS_NAME = Shoutcastradio_1628594611_e89e87434b_PlaylistManager.class.getSimpleName();
    /**
     * Preferences file that holds only the last status, under STATUS_KEY.
     */
    static final String SHARED_PREFS_FILE = ACTION_PREFIX + ".PlaylistManager";

    //  Actions
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".PlaylistManager.action.EXPAND";
    /**
     * Handled in onStartCommand on the main thread, not in onHandleIntent, so it can reach work
     * that is already running.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + ".PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".PlaylistManager.action.SAVE";

    //  Broadcasts
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".PlaylistManager.broadcast.ERROR";
    /**
     * 24 hours, or 86,400,000 ms, which fits in an int; it is the default max age when a load
     * intent carries no EXTRA_MAX_AGE.
     */
    private static final int LOAD_FRESHNESS_THRESHOLD_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Static, so it is shared by every instance of this service and by the static accessors, and
     * it outlives the service within the process.
     */
    private static Playlist currentPlaylist;

    //  Tasks
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * Volatile because onStartCommand and onDestroy write or cancel these tasks on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expandTask;

    //  Statuses
    static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    /**
     * Preference key; its value is always a PlaylistStatus name() written by putStatus.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * In-memory copy of the last status; the broadcasts read this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //  Other extras for broadcast
    static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";

    //  Intent extras
    static final String EXTRA_MAX_AGE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These resource ids default to 0 when absent, and that 0 is passed unchanged to
     * getStringArray.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Other
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and never cleared in this class, so it affects every later load or
     * expand that this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * The filename is required; onHandleIntent rejects a null or empty one with ERROR_LOADING.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent largs = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Shoutcastradio_1628594611_e89e87434b_PlaylistManager.class);
        largs.putExtra(EXTRA_FILENAME, filename);
        //  A max age of 0 disables the staleness check
        largs.putExtra(EXTRA_MAX_AGE, 0L);
        return largs;
    }

    public Shoutcastradio_1628594611_e89e87434b_PlaylistManager() {
        super(CLASS_NAME);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error.
     * On cancel the status is left as the caller set it (LOADING); a failure sets ERROR_LOADING.
     * With maxAge 86,400,000 and a file stamped 25 hours ago, age is 90,000,000, so the status
     * becomes STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null) {
            return null;
        }
        try {
            // Captured before the load, so the time spent reading the file is not added to the
            // file's age.
            final long now = System.currentTimeMillis();
            loadTask.load(this, filename);
            //  Did caller cancel?
            if (loadTask.isCancelled()) {
                return null;
            }
            if (loadTask.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            //  Check age
            final long age = now - loadTask.timestamp;
            // A timestamp in the future is also stale: a file stamped one minute ahead gives age
            // -60,000.
            if (maxAge > 0L) {
                if ((age < 0L) || (age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            // AudioService is told before onHandleIntent sends its loaded broadcast.
            final Playlist playlist = loadTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any service instance; it
     * returns UNKNOWN when the key was never written.
     */
    static PlaylistStatus getStatus(final ContextWrapper bean) {
        final SharedPreferences prefs =
                bean.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if ((prefs == null) || !prefs.contains(STATUS_KEY)) {
            return PlaylistStatus.UNKNOWN;
        }
        // Enum.valueOf throws unless the stored text is a constant name; that holds as long as
        // only putStatus writes the key.
        return PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Returns ACTION_PREFIX + ".PlaylistManager.", the common prefix of every action and broadcast
     * constant here, with the trailing dot included.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that expand and save will use, without going through a
     * load.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Shoutcastradio_1628594611_e89e87434b_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast with
     * no disk access; otherwise the result is SAVED with a saved broadcast, or ERROR_SAVING on an
     * IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loadTask field for a loader that wraps the playlist; while the status is
        // SAVING, onDestroy leaves this task uncancelled.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null) {
            return;
        }
        try {
            loadTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Always updates both copies, because broadcasts read the field and the static checks read the
     * preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String extra, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(extra, value.name());
                // commit() writes synchronously, so a getStatus call after this returns sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the status field, so every caller sets the status first;
     * otherwise receivers would get the previous state.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two checks below use the persisted status only; a status left by a process that
     * ended mid-task still counts, for example EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper bean) {
        final PlaylistStatus status = getStatus(bean);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper bean) {
        final PlaylistStatus status = getStatus(bean);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper bean) {
        final PlaylistStatus status = getStatus(bean);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts need this, so they can only be sent after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not marked cancelled when the service is destroyed; a pending or
        // running load or expand is.
        if ((status != PlaylistStatus.SAVING) && (null != loadTask)
                && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means 86,400,000 ms, while buildLoadIntent passes 0 to skip the age
            // check.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, LOAD_FRESHNESS_THRESHOLD_MILLISECS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            //  Did caller cancel?
            if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || (expandTask != null) && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, so receivers that call getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        }
        if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            // Expands whatever currentPlaylist holds when the intent reaches the worker thread,
            // not when it was sent.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still allows saving, because "".equals(null) is false; savePlaylist
            // then rejects it with ERROR_SAVING after the expand has already succeeded.
            final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            //  Did caller cancel?
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The built playlist keeps the source id and name, and the lines below copy
                    // description, author, image URL and link.
                    expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expandTask != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expandTask.description = playlist.description;
                        expandTask.author = playlist.author;
                        expandTask.imageUrl = playlist.imageUrl;
                        expandTask.link = playlist.link;
                        expandedPlaylist =
                                expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            //  Did caller cancel?
            if (((expandTask != null) && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before receivers hear of it through the
                // broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving runs after the expanded broadcast, so receivers may see EXPANDED before
                // the SAVED or ERROR_SAVING status and its broadcast.
                if (saveAfterExpand) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds when this intent reaches the worker thread; a
            // null playlist gives ERROR_SAVING.
            savePlaylist(Shoutcastradio_1628594611_e89e87434b_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        // Cancel intents are still queued by super.onStartCommand, so they reach this point and do
        // nothing.
        if (ACTION_CANCEL.equals(action)) {
            //  Cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        //  This method is called BEFORE onHandleIntent() when a new intent arrives.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // Asks the service to stop; onDestroy then cancels any task that is still pending or
            // running.
            stopSelf();
        }
        // Queues the intent for onHandleIntent, the cancel intent included.
        return super.onStartCommand(intent, flags, startId);
    }
}
