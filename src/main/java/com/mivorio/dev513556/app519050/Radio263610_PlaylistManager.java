/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and also in private shared preferences, so the static read helpers can answer
 * from any component without a running service. The last loaded or expanded playlist lives in a
 * static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it flags the running loader
 * or expander while the worker is still busy with it.
 */
package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio263610_PlaylistManager extends IntentService {

    /**
     * Returns the prefix shared by the action and broadcast names below; the extra names use a
     * shorter prefix without Radio263610, so they do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.";
    }

    // service intents
    private static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.action.CANCEL";

    // extras for service intents
    private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // extras for PlaylistManager broadcast Intents
    private static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";

    // intents sent by PlaylistManager
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the single STATUS key, written by saveStatus
     * and read by readStatus.
     */
    private static final String STATUS_PREFS = "com.mivorio.dev513556.app519050.Radio263610.PlaylistManager";

    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent writes them from the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader currentLoader;
    private volatile Playlist.PlaylistBuilder currentExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance, which IntentService destroys once
     * its queue is empty; it stays readable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load returns
     * and before an expansion starts.
     */
    private volatile boolean cancelled;

    public Radio263610_PlaylistManager() {
        super(Radio263610_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the stale check in loadPlaylist, whereas a LOAD intent without this
     * extra is checked against one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(Radio263610_PlaylistManager.ACTION_LOAD, null, context,
                Radio263610_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper ctxt) {
        return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before onHandleIntent runs, because every result goes out through this
        // manager, which delivers only to receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check keeps a save that is in progress from being flagged, because
        // savePlaylist reuses currentLoader for the write.
        if (status != PlaylistStatus.SAVING && currentLoader != null && (currentLoader.isPending() || currentLoader.isRunning())) {
            currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (currentExpander != null && (currentExpander.isPending() || currentExpander.isRunning())) {
            currentExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent i) {
        if (i != null) {
            String action = i.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = i.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Intent loadResult;
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !("".equals(filename))) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // if we were cancelled during a load or expand, finish with CANCELLED status
                    if (cancelled
                            || (currentLoader != null && currentLoader.isCancelled())
                            || (currentExpander != null && currentExpander.isCancelled())) {
                        // Cancellation takes priority over any result: currentPlaylist keeps its
                        // old value and no LOADED broadcast goes out, even if a playlist came
                        // back.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (newPlaylist != null) {
                        loadResult = new Intent();
                        loadResult.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful, uncancelled load replaces the shared playlist that
                        // EXPAND and SAVE read.
                        currentPlaylist = newPlaylist;
                        loadResult.putExtra(EXTRA_FILENAME, filename);
                        loadResult.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(loadResult);
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        loadResult = new Intent();
                        loadResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadResult.addCategory(Intent.CATEGORY_DEFAULT);
                        loadResult.putExtra(EXTRA_STATUS, status.name());
                        loadResult.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadResult);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last LOAD, EXPAND or setCurrentPlaylist stored;
                // if there is none, it reports ERROR_EXPANDING and stops.
                Playlist toExpand = currentPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String toExpandId = toExpand.id;

                // Callers must supply all four ids as string-array resources; getStringArray is
                // called on each one, and the default 0 is not a valid resource id, so it would
                // throw Resources.NotFoundException.
                int files = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descs = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int types = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = i.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "list.json" with the flag true saves, and an empty
                // filename never saves; a null filename passes this test because "".equals(null)
                // is false, so savePlaylist runs and reports ERROR_SAVING.
                boolean save = (!("".equals(filename)) &&
                        i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist newPlaylist = null;
                Intent expandResult;

                // A CANCEL that arrived before this point ends the request before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, toExpand.id);
                    return;
                } else if (toExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder is stored in currentExpander before it runs, so a CANCEL
                        // handled on the main thread can call cancel on it while it is building.
                        currentExpander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
                        if (currentExpander != null) {
                            String[] trackFiles = res.getStringArray(files);
                            String[] trackTitles = res.getStringArray(titles);
                            String[] trackDescs = res.getStringArray(descs);
                            String[] trackTypes = res.getStringArray(types);

                            Playlist.PlaylistBuilder expander = currentExpander;
                            // Only metadata is copied from toExpand; the builder gets its tracks
                            // from the four resource arrays, not from the playlist being expanded.
                            expander.description = toExpand.description;
                            expander.author = toExpand.author;
                            expander.link = toExpand.link;
                            expander.imageUrl = toExpand.imageUrl;
                            newPlaylist = expander
                                    .addTracks(trackFiles, trackTitles, trackDescs, trackTypes)
                                    .build();
                        }
                    }
                }

                // The cancel flag is checked before the result, so a playlist that was built
                // anyway is dropped if its builder was cancelled.
                if (currentExpander != null && currentExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, toExpandId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService learns of the expanded playlist before the local broadcast goes
                    // out.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        expandResult = new Intent();
                        expandResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the current one, so a later SAVE writes
                        // the expanded tracks.
                        currentPlaylist = newPlaylist;
                        expandResult.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(expandResult);
                    }
                    // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, each with its own broadcast.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, toExpandId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A null current playlist, or a null or empty filename, ends in ERROR_SAVING
                // inside savePlaylist; setting SAVING first also keeps onDestroy from flagging the
                // save loader.
                Playlist toSave = currentPlaylist;
                String filename = i.getStringExtra(EXTRA_FILENAME);
                savePlaylist(toSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(final Intent i, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so the cancel reaches a load
        // or expansion already running in onHandleIntent.
        if (i != null && ACTION_CANCEL.equals(i.getAction())) {
            cancelled = true;

            if (currentLoader != null) {
                currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (currentExpander != null) {
                currentExpander.cancel();
            }

            // stopSelf asks for the service to stop, which leads to onDestroy; the CANCEL intent
            // is still passed to super.onStartCommand, and onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(i, flags, startId);
    }
    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the result is
     * fresh; every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        currentLoader = new Playlist.PlaylistLoader();
        if (currentLoader != null) {
            // The time is read before load runs, so the time spent loading does not count toward
            // the playlist's age.
            try {
                // load the playlist
                long now = System.currentTimeMillis();
                currentLoader.load(this, filename);
                // A cancelled load that throws nothing leaves status at LOADING, a failed one sets
                // ERROR_LOADING, and both return null.
                if (!currentLoader.isCancelled() && !currentLoader.hasFailed()) {
                    // check for stale playlist
                    boolean isStale = false;
                    long age = now - currentLoader.timestamp;
                    // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now, age is 90,000,000, so the playlist is stale; a timestamp after
                    // now gives a negative age, which is also stale; a maxAge of 0 or less never
                    // marks a playlist stale.
                    if (maxAge > 0) {
                        isStale = age < 0 || age > maxAge;
                    }
                    if (!isStale) {
                        playlist = currentLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is read from the loader and handed to
                        // AudioService; a stale one is never read.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (currentLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    /**
     * Replaces currentLoader with a loader that wraps toSave, then writes it; on success it
     * broadcasts SAVED and returns early, while bad arguments or an IOException fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist toSave, final String filename) {
        if (toSave != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            currentLoader = new Playlist.PlaylistLoader(toSave);
            if (currentLoader != null) {
                try {
                    currentLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Each status change is also written to preferences so that readStatus in other components
     * sees it; commit writes synchronously on the worker thread.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void sendPlaylistSaved(final String filename) {
        Intent saveResult = new Intent();
        saveResult.setAction(BROADCAST_PLAYLIST_SAVED);
        saveResult.addCategory(Intent.CATEGORY_DEFAULT);
        saveResult.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveResult);
    }

    private void saveStatus(final String dataName, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(dataName, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers call setStatus before this; the
     * filename and id extras are added only when they are non-null.
     */
    private void sendError(final String filename, final String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE act on without sending a LOAD.
     */
    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
