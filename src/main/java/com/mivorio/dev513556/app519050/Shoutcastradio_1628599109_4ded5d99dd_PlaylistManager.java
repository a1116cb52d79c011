/*
 * An IntentService that loads, expands and saves playlists on one worker thread, one request at a
 * time, and reports each outcome as a local broadcast. Loading reads a file through a
 * PlaylistLoader, checks its timestamp against a maximum age and publishes the result as the
 * static shared playlist. Expanding builds a new playlist from that shared playlist's metadata and
 * four resource string arrays, may then save it, and publishes it in turn. Saving writes the
 * shared playlist to a named file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll it, while a CANCEL intent handled on the
 * main thread flags and stops whatever loader or builder is active.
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

/**
 * PlaylistManager (IntentService)
 * Loads, expands and saves playlists in the background and broadcasts the results.
 */
public class Shoutcastradio_1628599109_4ded5d99dd_PlaylistManager extends IntentService {
    /**
     * Static playlist shared by all callers; it is replaced only when a loaded or expanded
     * playlist is broadcast, and EXPAND and SAVE read it as their input.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call; every broadcast helper
     * depends on it.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * read or change them while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a CANCEL intent and checked by LOAD and EXPAND.
     */
    private volatile boolean cancelled = false;

    public Shoutcastradio_1628599109_4ded5d99dd_PlaylistManager() {
        super("Shoutcastradio_1628599109_4ded5d99dd_PlaylistManager");
    }

    /**
     * Also used as the SharedPreferences file name that holds the persisted status.
     */
    private static final String PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628599109_4ded5d99dd.PlaylistManager";
    // Intent extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager";
    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * Extra keys use EXTRA_PREFIX, so receivers must read extras through these constants rather
     * than building keys from PREFIX.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Returns PREFIX plus a dot, which is the common start of every ACTION_ and BROADCAST_
     * constant.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 turns off the freshness
     * check in loadPlaylist, so any file that reads successfully counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1628599109_4ded5d99dd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so an in-progress save is not interrupted by the
        // service shutting down; a loading loader is marked cancelled by setting its state
        // directly.
        if((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if(intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age: one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty name yields ERROR_LOADING; with null, broadcastError omits the
            // filename extra, while an empty name is still sent.
            if(fileName != null && !"".equals(fileName)) {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Broadcast the result unless loading was cancelled.
                if(!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    if(playlist != null) {
                        broadcastPlaylistLoaded(fileName, playlist);
                    }
                    else {
                        // loadPlaylist has already set the reason here (STALE, NOT_FOUND or
                        // ERROR_LOADING), and the broadcast carries it as EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a shared playlist left by an earlier successful load or expand.
            final Playlist shared = getSharedPlaylist();
            if(shared == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else {
                // Captured so that the error broadcasts below can name the playlist being
                // expanded.
                final String sharedId = shared.id;
                // Missing extras leave 0, which is not a valid resource id for getStringArray, so
                // callers must pass all four array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is set and the name is not empty; a null name
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(fileName) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist playlist;
                // A CANCEL that arrived before this point ends the request without building
                // anything.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, shared.id);
                    return;
                }
                else if(shared != null) {
                    final Resources resources = getResources();
                    playlist = null;
                    if(resources != null) {
                        // Stored in the field before the tracks are added, so onStartCommand or
                        // onDestroy can cancel the build while it runs.
                        expander = new Playlist.PlaylistBuilder(shared.id, shared.name);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            // Metadata is copied from the shared playlist; only the tracks come
                            // from the resource arrays.
                            builder.name = shared.name;
                            builder.author = shared.author;
                            builder.link = shared.link;
                            builder.imageUrl = shared.imageUrl;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                else {
                    playlist = null;
                }

                // The cancel check comes before the null check, so a cancelled build is reported
                // as CANCELLED_EXPANDING even if build() returned a playlist.
                if((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sharedId);
                }
                else if(playlist != null) {
                    // AudioService is told first, then the broadcast replaces the shared playlist
                    // with the expanded one, so a later SAVE writes the expanded version.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if(saveAfterExpanding)
                        savePlaylist(playlist, fileName);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sharedId);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever the shared playlist is right now; a null playlist or an empty
            // name ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist shared = getSharedPlaylist();
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(shared, fileName);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread before queueing, so CANCEL takes
        // effect at once on running work instead of waiting behind queued requests; the intent is
        // still passed on and queued, where onHandleIntent ignores it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // failed is cleared only after save returns normally; a null playlist, a null or empty
        // name, or an IOException all fall through to ERROR_SAVING.
        boolean failed = true;
        if(playlist != null) {
            if(fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Kept in the loader field while the status is SAVING, so onDestroy leaves this
                // loader running.
                loader = new Playlist.PlaylistLoader(playlist);
                if(loader != null) {
                    try {
                        loader.save(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(fileName);
                        failed = false;
                    }
                    catch(IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        if(failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field serves this instance's checks; the persisted copy serves getStatus and the is...
     * helpers.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        saveStatusPref("STATUS", stat);
    }

    private void saveStatusPref(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, and the value is the enum
                // name that getStatus parses back with valueOf.
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; every other outcome returns null
     * with the reason left in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Read before loading, so the time spent loading is not counted as age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                // If the loader was cancelled, the status is left unchanged here and null is
                // returned. If it has failed, the status becomes ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old,
                    // diff exceeds the limit and the result is STALE with null returned; a
                    // negative diff, from a timestamp in the future, is also STALE unless the max
                    // age is 0 or less.
                    long diff = nowMillisecs - loader.timestamp;
                    if(maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before sending, so receivers that call getSharedPlaylist
            // on this broadcast find the new playlist.
            setSharedPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setSharedPlaylist(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error carries the current status; the filename and playlist id are added only when
        // known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Reads the persisted value, so any ContextWrapper in the app can query it; it returns UNKNOWN
     * when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return stat;
    }

    /**
     * Based on the persisted status rather than the service field, so callers need no reference to
     * a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for either of the two states in which the shared playlist is about to be replaced.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = getStatus(contextWrapper);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * True for either state in which the service is writing or about to write a playlist file.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = getStatus(contextWrapper);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }
}
