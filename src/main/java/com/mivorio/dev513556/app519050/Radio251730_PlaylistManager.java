/*
 * Runs playlist work off the main thread for three queued requests: LOAD reads a stored playlist,
 * EXPAND rebuilds the current playlist with tracks from four parallel string-array resources, and
 * SAVE writes the current playlist to a file. The three share the static currentPlaylist: LOAD
 * sets it, EXPAND reads and replaces it, and SAVE reads it. Every status change is kept in a field
 * and also written to SharedPreferences, so the static query methods can read progress from any
 * component. Results go out as local broadcasts. A CANCEL request is acted on in onStartCommand,
 * on the main thread, which flags the running worker and the active loader or builder.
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
 * {@link IntentService} subclass for playlist loading and expanding as configured in the app.
 */
public class Radio251730_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onDestroy and broadcastError; volatile keeps the
     * latest value visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on the main thread and polled by the worker in onHandleIntent, so
     * it must be volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader in use for the current load or save, so onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives any single service instance and links a LOAD to a later EXPAND or
     * SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio251730_PlaylistManager() {
        super("Radio251730_PlaylistManager");
    }

    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist because that check
     * needs a positive value. An intent without this extra defaults to 86400000 ms, which is one
     * day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio251730_PlaylistManager.class);
        intent.setAction("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an I/O error. For
     * cancelled loads, the status is left as the caller set it; a failed load without an exception
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String source, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try
            {
                // Taken before load, so the age is measured from the start of the load, not its
                // end.
                long now = System.currentTimeMillis();
                playlistStore.load(this, source);
                // When the loader reports a cancel, neither branch runs and the status stays
                // LOADING; onHandleIntent then sees the cancel and sets CANCELLED_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    // Example: with now at 1,000,000 and a timestamp of 900,000, the age is
                    // 100,000 and passes a one-day limit. A timestamp of 1,100,000 gives an age of
                    // -100,000, which is stale.
                    long age = now -  playlistStore.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if (maxAgeMillis > 0L
                            && (age < 0L
                            || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent publishes
                        // it as currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistStore.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last value written by any instance. It
     * returns UNKNOWN only when the key was never written. The stored text is an enum name written
     * by putStatus, which valueOf turns back into a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev513556.app519050.Radio251730.PlaylistManager", MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Action and broadcast names in this class begin with this prefix; the extra keys use a prefix
     * without the Radio251730 segment.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * A null playlist, or a null or empty destination, ends at once with ERROR_SAVING and an error
     * broadcast. With a null destination, that broadcast carries no FILENAME extra.
     */
    private void savePlaylist(Playlist playlist, String destination) {
        if (playlist == null
                || destination == null
                || "".equals(destination))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destination, null);
            return;
        }

        // SAVING must be set before the loader is replaced. onDestroy checks this status and skips
        // cancelling the loader while a save runs, so the write can finish.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) return;
        try
        {
            playlistStore.save(this, destination);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(destination);
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destination, null);
        }
    }

    /**
     * Keeps the field and the preference in step. Callers set the status before they broadcast,
     * because the broadcasts read it from the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev513556.app519050.Radio251730.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes at once, so a status query made right after this returns already
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Only non-null identifiers are added as extras. The STATUS extra comes from the field, so the
     * reason must already be set with setStatus.
     */
    private void broadcastError(String filename, String loadArtifactId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        if (loadArtifactId != null) intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", loadArtifactId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reads the persisted value, which stays EXPANDING only until the expand ends in EXPANDED, an
     * error or a cancel state.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING ? true : false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must exist before onHandleIntent runs;
        // onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is marked cancelled, and
        // the loader sees the flag through isCancelled.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename =
                        intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis =
                        intent.getLongExtra(
                                "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                Playlist playlist = null;
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // A cancel seen on the flag, the loader or the builder wins over any result.
                    // The status becomes CANCELLED_LOADING, and neither the loaded nor the
                    // not-loaded broadcast is sent.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", playlistFilename);
                            loadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the reason, e.g. STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", playlistFilename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    // A missing or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else if ("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the shared static once, so the rest of the expand works on a single
                // playlist even if another thread replaces it.
                final Playlist loadedPlaylist = currentPlaylist;
                String loadedPlaylistId = null;
                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;
                    // Each of the four ids defaults to 0, which is no valid resource id.
                    // Resources.getStringArray throws NotFoundException for it, so the caller must
                    // supply all four.
                    final int filesResId =
                            intent.getIntExtra(
                                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesResId =
                            intent.getIntExtra(
                                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String destinationPlaylistFilename =
                            intent.getStringExtra(
                                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
                    // A null destination passes the empty-string test. With the flag set, it
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding =
                            !"".equals(destinationPlaylistFilename)
                                && intent.getBooleanExtra(
                                        "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    Playlist expandedPlaylist = null;
                    // Checked before any resource is read, so a cancel that arrives early skips
                    // building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistBuilder(
                                            loadedPlaylist.id,
                                            loadedPlaylist.name);
                            if (playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the loaded playlist. The tracks come
                                // only from the four resource arrays, matched by index.
                                playlistExpander.link = loadedPlaylist.link;
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                                expandedPlaylist =
                                        playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancel seen after the build wins over the built playlist. No
                    // expanded broadcast is sent and no save is made.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        // Order matters: AudioService is told first, then currentPlaylist is
                        // replaced before PLAYLIST_EXPANDED goes out. An optional save follows,
                        // which moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, destinationPlaylistFilename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // With no current playlist the id is still null, so the error broadcast
                    // carries only STATUS.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            }
            else if ("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again after its checks. A null currentPlaylist or a bad
                // destination turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String destination = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, destination);
            }
            else
            {
                // CANCEL intents also reach this queue, because onStartCommand passes them to
                // super. By then onStartCommand has already acted on them, so nothing more is done
                // here.
                if ("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.action.CANCEL".equals(action)) { }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so a cancel takes effect while the worker
        // is busy instead of waiting behind the current request. stopSelf then ends the service,
        // which also runs onDestroy's cleanup.
        if (intent != null
                && "com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
