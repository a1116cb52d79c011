/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process LocalBroadcastManager intents plus a status name
 * persisted in SharedPreferences. LOAD reads a file through a Playlist.PlaylistLoader and rejects
 * it if it is older than the allowed age. EXPAND rebuilds the static last playlist from four
 * string-array resources through a Playlist.PlaylistBuilder and can chain into a save, while SAVE
 * writes the static last playlist to a file. All three paths share lastPlaylist, so EXPAND and
 * SAVE depend on an earlier successful load, expand or setCurrentPlaylist call. CANCEL is caught
 * in onStartCommand on the main thread and sets volatile flags that the worker checks between
 * steps.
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
 * A service that loads, expands and saves playlists from/to playlist files.
 * This service loads/save in a background thread.
 * This service broadcast the messages:
 * "com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
 * "com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_LOADED"
 * "com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
 * "com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.ERROR"
 * "com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_SAVED"
 */
public class Radio262679_PlaylistManager extends IntentService {
    // a reference to the playlist loader, if in progress
    private volatile Playlist.PlaylistLoader loader;
    // a reference to the playlist expander, if in progress
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Preferences key under which setStatus stores the status name and readStatus reads it back.
     */
    static final private String STATUS = "STATUS";
    // a flag to indicate if the user explicitly cancelled
    private volatile boolean cancelled;

    // a broadcast manager
    private LocalBroadcastManager broadcastManager;

    // the last loaded/expanded/saved playlist
    static private Playlist lastPlaylist;

    // the current status of the manager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Gets the prefix used in action IDs.
     * @return the action ID prefix
     */
    public static String getActionPrefix() {
        // Matches the leading part of the action and broadcast strings used below.
        return "com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.";
    }

    public Radio262679_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Radio262679_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the playlist being written, so it is not marked
        // cancelled and the save runs on; a running or pending expander is cancelled whatever the
        // status.
        if (this.status != PlaylistStatus.SAVING) {
            // cancel any loading operation
            if (this.loader != null &&
                    (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, which is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.action.LOAD".equals(action)) {
            // The status is persisted before work starts, so isLoadingOrExpanding reports LOADING
            // to other components during the read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
            // The default age limit is 86400000 ms, one day; a value of 0 or less turns off the
            // staleness check in loadPlaylist.
            final long maxTTLMillisecs = intent.getLongExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            // A missing or empty name fails at once with ERROR_LOADING, and the ERROR broadcast
            // carries the filename only when it is non-null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, maxTTLMillisecs);
            // Cancellation is checked after the load returns, because a CANCEL that arrives
            // mid-load only sets flags from the main thread; a cancelled load reports
            // CANCELLED_LOADING instead of the status that loadPlaylist left.
            if (this.cancelled ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // On null, the not-loaded broadcast carries the status that loadPlaylist stored, such
            // as STALE or NOT_FOUND.
            if (newPlaylist != null) {
                // broadcast the playlist
                broadcastPlaylistLoaded(filename, newPlaylist);
            } else {
                broadcastPlaylistNotLoaded(filename);
                return;
            }
        } else if ("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static last playlist; with no earlier load, expand or
            // setCurrentPlaylist there is nothing to expand, and an ERROR broadcast with neither
            // filename nor id is sent.
            final Playlist basePlaylist = lastPlaylist;
            String expandedPlaylistId = null;
            Playlist newPlaylist = null;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            expandedPlaylistId = basePlaylist.id;
            // All four resource ids default to 0, which names no resource, so getStringArray
            // throws Resources.NotFoundException unless each one is supplied.
            final int filesResId = intent.getIntExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                    0);
            final int titlesResId = intent.getIntExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                    0);
            final int descriptionsResId = intent.getIntExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0);
            final int trackTypesResId = intent.getIntExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0);
            // A null filename passes the empty-string test, so with the save flag set savePlaylist
            // is still called and reports ERROR_SAVING; an empty filename turns the save off.
            final String filename = intent.getStringExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
            // save if a filename was provided and saving was requested
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);

            // The do-while(false) block works as a breakable section: any break leaves newPlaylist
            // null, which ends in ERROR_EXPANDING below.
            do {
                // Catches a CANCEL that reached onStartCommand before expansion began.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                if (basePlaylist == null) {
                    // can't expand a null
                    break;
                } else {
                    final Resources resources = getResources();
                    if(resources == null) {
                        // no resources available
                        break;
                    }
                    // The builder is kept in the field so that onStartCommand and onDestroy can
                    // cancel it while addTracks runs.
                    this.expander = new Playlist.PlaylistBuilder(
                            basePlaylist.id, basePlaylist.name);
                    if (this.expander == null) {
                        break;
                    } else {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Metadata is copied from the base playlist, so the expanded one keeps its
                        // description, image, author and link; only the tracks come from
                        // resources.
                        this.expander.description = basePlaylist.description;
                        this.expander.imageUrl = basePlaylist.imageUrl;
                        this.expander.author = basePlaylist.author;
                        this.expander.link = basePlaylist.link;

                        // addTracks is chained into build, and the result replaces lastPlaylist
                        // once broadcastPlaylistExpanded sends it.
                        newPlaylist = this.expander.addTracks(
                                filenames,
                                titles,
                                descriptions,
                                trackTypes).build();
                    }
                }
            } while(false);

            // A cancel during addTracks or build shows on the builder and takes priority over any
            // playlist that build returned.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandedPlaylistId);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified first, then broadcastPlaylistExpanded makes the result
                // the new lastPlaylist.
                AudioService.onPlaylistExpanded(newPlaylist);
                // broadcast the playlist
                broadcastPlaylistExpanded(newPlaylist);
                // expand is complete, so fall through to possible save
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedPlaylistId);
                return;
            }
            // The save runs on the same worker thread after the EXPANDED broadcast, so receivers
            // see the expansion before any PLAYLIST_SAVED or save ERROR.
            if (saveAfterExpanding) {
                savePlaylist(newPlaylist, filename);
            }
            return;
        } else if ("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
            // Saves whatever lastPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(lastPlaylist, filename);
            return;
        } else if ("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.action.CANCEL".equals(action)) {
            // nothing to do here
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker's queue, so
        // CANCEL takes effect at once instead of waiting behind a running LOAD or EXPAND; the
        // intent is still queued afterwards and reaches the empty CANCEL branch.
        if (intent != null &&
                "com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service runs onDestroy, which again cancels anything still running or
            // pending.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the loaded playlist only when the read succeeds and the file is fresh enough;
     * otherwise it returns null and stores the reason as the status. Example: with the default
     * one-day limit, a file stamped 25 hours ago gives fileAge 90000000, which is more than
     * 86400000, so the result is STALE and null; a timestamp in the future gives a negative age
     * and is also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxTTLMillisecs) {
        Playlist newPlaylist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request and not from the end of a slow read.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                // A loader that was cancelled but did not fail leaves the status as LOADING; the
                // caller then reports CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // the loader was cancelled or failed, don't make a playlist
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // check file TTL
                    // calculate file age
                    long fileAge = now - this.loader.timestamp;

                    // check for stale file
                    if (maxTTLMillisecs > 0 && (fileAge < 0 || fileAge > maxTTLMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    newPlaylist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the new playlist before the caller broadcasts it.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, separate from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Writes the playlist through a loader that wraps it, reusing the loader field so that
     * onDestroy sees SAVING and leaves it alone; a null playlist or missing name fails with
     * ERROR_SAVING before anything is written.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null|| filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // create a loader holding the playlist to save
        this.loader = new Playlist.PlaylistLoader(playlist);
        if(this.loader == null) {
            return;
        }
        try {
            // save the playlist
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // notify that the playlist was saved
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change goes into the volatile field for this instance and into shared
     * preferences, which the static readers consult.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Returns UNKNOWN when nothing was stored; a stored name is converted back with valueOf, so it
     * must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sp =
                context.getSharedPreferences(
                        "com.mivorio.dev513556.app519050.Radio262679.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS)) {
            savedStatus = PlaylistStatus.valueOf(
                    sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sp =
                getSharedPreferences(
                        "com.mivorio.dev513556.app519050.Radio262679.PlaylistManager", Context.MODE_PRIVATE);
        // set the status
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // lastPlaylist is updated before sending, so receivers that call getCurrentPlaylist
            // get the new playlist; a null playlist sends nothing.
            lastPlaylist = playlist;
            msg.putExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcastManager.sendBroadcast(msg);
        }
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Null sends no broadcast and leaves lastPlaylist unchanged; otherwise both the filename
        // and the id go out.
        if (playlist != null) {
            // set as the last playlist
            lastPlaylist = playlist;
            msg.putExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                    filename);
            msg.putExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcastManager.sendBroadcast(msg);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why nothing was loaded, for example STALE as opposed to
        // NOT_FOUND.
        msg.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS",
                this.status.name());
        msg.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell error kinds apart by this status; filename and playlist id are added only
        // when known.
        msg.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS",
                this.status.name());
        if (filename != null) {
            msg.putExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            msg.putExtra(
                    "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Builds an explicit LOAD intent for this service; the age limit of 0 skips the staleness
     * check in loadPlaylist, so any readable file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename) {
        Intent msg = new Intent("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.action.LOAD",
                null,
                context,
                Radio262679_PlaylistManager.class);
        msg.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                filename);
        // force a load from disk
        msg.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return msg;
    }

    /**
     * Returns the playlist last loaded, expanded or set, or null before any of these has happened.
     */
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any component without a service
     * instance and reflect the last setStatus even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }
    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use.
     */
    static void setCurrentPlaylist(
            final Playlist playlist) {
        lastPlaylist = playlist;
    }
}
