/*
 * Runs on an IntentService worker thread and handles one intent at a time: LOAD reads a named
 * playlist file through a PlaylistLoader and checks its age, EXPAND rebuilds the current playlist
 * from four string-array resources with a PlaylistBuilder, and SAVE writes the current playlist to
 * a file. The newest result is kept in a static field that other classes can read or replace. Each
 * step records its status in a volatile field and also in shared preferences, and the static
 * getStatus helpers read the stored copy. Outcomes go out as local broadcasts. A CANCEL intent is
 * acted on in onStartCommand on the main thread, so it reaches a running loader or builder before
 * the queued work checks it.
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

public class Radio262875_PlaylistManager extends IntentService {
    public static String getPrefsName() {
        return "com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.";
    }

    /**
     * Static, so it outlives any one service instance; LOAD, EXPAND and setCurrentPlaylist write
     * it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    //region Methods for starting the service

    static Intent createLoadIntent(Context context, String fileNameToLoad) {
        // A max age of 0 turns off the staleness check in loadPlaylist, while an intent without
        // this extra gets the one-day default in onHandleIntent.
        return new Intent(
                "com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.action.LOAD",
                null,
                context,
                Radio262875_PlaylistManager.class)
                .putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileNameToLoad)
                .putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
    }

    //endregion

    public Radio262875_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio262875_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so none of them may run before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null here, so it is checked before its action is read.
        if (intent != null) {
            String action = intent.getAction();
            // Handled here, not in the queue, because queued intents wait until the running one
            // finishes; super.onStartCommand still queues CANCEL, but onHandleIntent does nothing
            // for that action.
            if ("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the builder is
                    // cancelled through its cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours and applies only when the extra is absent.
                long maxAgeMilliSecs = intent.getLongExtra(
                        "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty name is reported as ERROR_LOADING, and the error broadcast
                // leaves out the filename extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, so
                    // the branches below only report, and broadcastNotLoaded sends whichever
                    // status it left.
                    Playlist loaded = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the load returns and takes priority even when
                    // a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded == null) {
//                    Not found, or other problem while loading
                        broadcastNotLoaded(filename);
                    } else {
                        setAndBroadcastLoaded(loaded, filename);
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a setCurrentPlaylist call during the expansion does not change
                // which playlist is expanded.
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String currentPlaylistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    currentPlaylistId = playlist.id;
                    // All four IDs name string-array resources that are read below.
                    int filesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveAs = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
                    // Saving needs both a true SAVE_AFTER_EXPANDING flag and a non-empty name; a
                    // null name gets past this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(saveAs) && intent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
//                    Build the playlist from the arrays
//                    of files, titles, descriptions and track types

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Kept in a field rather than a local so that CANCEL and onDestroy
                                // can reach it from the main thread.
                                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (builder != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The metadata is copied from the current playlist, so the
                                    // expanded playlist keeps its id, name, author, link and
                                    // description.
                                    Playlist.PlaylistBuilder currentBuilder = builder;
                                    currentBuilder.name = playlist.name;
                                    currentBuilder.author = playlist.author;
                                    currentBuilder.link = playlist.link;
                                    currentBuilder.description = playlist.description;
                                    expanded = currentBuilder.addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Checked before the null test, so a cancelled build is reported as
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    // expanded is still null if the resources or the builder were unavailable, and
                    // that ends as ERROR_EXPANDING.
                    if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before listeners; broadcastExpanded also makes the
                        // expanded playlist current, and the save runs only after that, moving the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastExpanded(expanded);
                        if (save) {
                            savePlaylist(expanded, saveAs);
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
                // Saves whatever is current, and a null playlist or a missing name ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private void setAndBroadcastLoaded(Playlist loaded, String filename) {
//        Store playlist in static variable, and indicate to any
//        listening activities that load is complete
        currentPlaylist = loaded;
        broadcastLoaded(loaded, filename);
    }

    private void savePlaylist(Playlist toSave, String filename) {
//        If filename is specified, store the given playlist
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist being saved; onDestroy
            // leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(toSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error report below, which only an IOException reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, and except on
     * cancel, which the caller reports, sets the matching status before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time the load takes is not counted in
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // With maxAgeMilliSecs 86400000 and a timestamp 90000000 ms before now, the age is
                // 90000000, which is over the limit, so the result is STALE; a timestamp in the
                // future gives a negative age, which is stale too; a max age of 0 or less skips
                // the test.
                long age = now - loader.timestamp;
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set only after the age test passes or is skipped, and AudioService is
                // told before the caller broadcasts.
                Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    //region Getters and setters
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds the status extras in broadcasts, and the stored copy feeds the static
        // getters.
        this.status = status;
        storeStatus("STATUS", status);
    }

    /**
     * Reads the same preferences file that storeStatus writes and gives UNKNOWN when no status has
     * been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored text is no longer a constant name, so renaming a
            // PlaylistStatus constant affects values already stored.
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Based on the stored status, so it reflects the last step recorded, even by an earlier
        // instance of the service.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio262875_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the following broadcast is sent.
                editor.commit();
            }
        }
    }

    //endregion

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; a loader that is loading and a builder that
        // is running or pending are cancelled so their work stops with the service.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    //region Methods for broadcasting messages to any listening activities

    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sets the current playlist again, so that every loaded broadcast goes with a current
        // playlist.
        currentPlaylist = playlist;

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        // playlist must be non-null here, because its id is read.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status goes out as its constant name, and listeners can turn it back with valueOf.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlist_Id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The filename and playlist id extras are added only when they are non-null, so listeners
        // must treat both as optional.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_Id != null) {
            intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist_Id);
        }
        broadcaster.sendBroadcast(intent);
    }

    //endregion
}
