/*
 * Runs playlist work on a background thread: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving a playlist to a file. Each step
 * records a PlaylistStatus both in memory and in SharedPreferences, so the static helpers can
 * report progress to other components without binding to the service. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name. The static currentPlaylist is
 * filled by a successful load or expand and is the input for EXPAND and SAVE, so one of those must
 * run first or they end in an error status. CANCEL is acted on in onStartCommand, on the calling
 * thread, while the queued actions run one at a time in onHandleIntent.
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

public class Shoutcastradio_1628598438_95614c9d4b_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the last status under PREFS_STATUS_KEY; written by saveStatus
     * and read by getStatus.
     */
    public static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager";
    public static final String PREFS_STATUS_KEY = "STATUS";
    public static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.ERROR";
    /**
     * Extras use this shorter prefix, not getNamePrefix(), so an extra key cannot be rebuilt from
     * getNamePrefix() plus a name.
     */
    public static final String EXTRA_BASE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives any one service instance; set by broadcastLoaded, broadcastExpanded
     * and setCurrentPlaylist, and read as the base for EXPAND and the source for SAVE.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * In-memory copy of the persisted status; the broadcast methods put its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy change its state from another thread while the
     * worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent and never cleared here, so every later load or expand handled by
     * this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Shoutcastradio_1628598438_95614c9d4b_PlaylistManager() {
        super(Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.class.getSimpleName());
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored. valueOf throws on a string that is not
     * a constant name; this class only ever writes status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(PREFS_STATUS_KEY, status.name()));
        }
        return status;
    }

    public static String getNamePrefix() {
        return "com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra gets the one-day default (86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or on an IO error. On cancel the status
     * is left as set by the caller; on failure it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader == null) {
                return playlist;
            }
            // The time is taken before the load, so time spent reading the file does not count
            // toward the playlist's age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: now = 1,000,000 and timestamp = 900,000 gives an age of 100,000 ms, which
            // is fresh under a one-day limit. A negative age (timestamp in the future) is also
            // treated as stale whenever a limit is set.
            final long millis = now - loader.timestamp;
            if (maxAgeMillis > 0 && (millis < 0 || millis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before the caller broadcasts it;
            // currentPlaylist is not set until broadcastLoaded runs.
            AudioService.onPlaylistLoaded(playlist);
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Ends with SAVED plus a saved broadcast, or with ERROR_SAVING plus an error broadcast. The
     * error path covers a null playlist, a null or empty filename, and an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        try {
            if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces the loader field, so a cancel or onDestroy during the save acts on this
                // saving loader.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast methods use this manager, so it must exist before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves the loader running while status is SAVING, so a destroy in the middle of a save
        // still lets the write finish. A running builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can hand over a null intent, so nothing is done then.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day; createLoadIntent sets 0 to turn the check
            // off.
            final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L
            );
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Three sources count as a cancel: the CANCEL flag, a cancelled loader, or a builder
            // left cancelled by an earlier expand in this instance. Any of them gives
            // CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    // Covers the stale, not-found and failed cases; EXTRA_STATUS tells them apart.
                    broadcastNotLoaded(filename);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The shared static is read once, so the whole expand works from one base playlist.
            final Playlist basePlaylist = currentPlaylist;
            String currentPlaylistId = null;
            Playlist expandedPlaylist = null;
            if (basePlaylist != null) {
                currentPlaylistId = basePlaylist.id;
                final String[] files;
                final String[] titles;
                final String[] descriptions;
                final String[] tracktypes;
                Resources res;
                // Missing extras default to 0, which is not a valid resource id; getStringArray
                // throws for it, so callers must supply all four ids.
                final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int tracktypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and savePlaylist then rejects it. Example:
                // filename null with the flag true gives EXPANDED, then ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null && (res = getResources()) != null) {
                    // Reuses the base id and name, so the expanded playlist keeps the id that
                    // listeners already saw when it was loaded.
                    builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                    if (builder == null) {
                        expandedPlaylist = null;
                    } else {
                        files = res.getStringArray(fileResId);
                        titles = res.getStringArray(titleResId);
                        descriptions = res.getStringArray(descResId);
                        tracktypes = res.getStringArray(tracktypeResId);

                        builder.author = basePlaylist.author;
                        builder.description = basePlaylist.description;
                        builder.link = basePlaylist.link;
                        builder.imageUrl = basePlaylist.imageUrl;

                        expandedPlaylist = builder
                                .addTracks(files, titles, descriptions, tracktypes)
                                .build();
                    }
                }
                // A cancel during the build wins even if build() returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        // Order: the status is set, AudioService is notified, then the broadcast
                        // replaces currentPlaylist. The optional save uses the expanded playlist
                        // directly.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. currentPlaylist is null until a load or expand has
            // succeeded, which leads to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel requests are handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(
            Intent intent, int flags, int startId
    ) {
        // Runs before the intent is queued, so a cancel reaches a load or expand that is already
        // running. The loader state is set directly and the builder is cancelled; stopSelf then
        // leads to onDestroy, which checks both again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here and reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Setting currentPlaylist here is what makes later EXPAND and SAVE intents use the loaded
     * playlist. A null playlist sends nothing.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastNotLoaded(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the base playlist as the current one.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename and playlist id are added only when non-null, so receivers must allow for
        // either being absent.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Every status change is persisted right away, so getStatus in another component sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, this.status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable because this runs on the worker
                // thread.
                editor.commit();
            }
        }
    }

}
