/*
 * Runs playlist work on a background queue: it loads a stored playlist, expands the current
 * playlist with tracks taken from string-array resources, and saves a playlist to a file. Each job
 * sets a status that is kept both in a field and in private shared preferences, so that the static
 * `isLoading`, `isExpanding` and `isSaving` checks can read it from any context. Results go out as
 * local broadcasts and to AudioService. The loaded or expanded playlist is held in a static field,
 * so an expand or save request depends on an earlier load or on `setCurrentPlaylist`. A cancel
 * request is acted on in `onStartCommand` by flagging the active loader or builder.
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

public class Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.action.CANCEL";

    /**
     * This prefix lacks the class segment that the action and broadcast names carry, so receivers
     * must match these exact keys.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PREF_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * This field is static, so it is shared by every instance of the service and outlives a
     * destroyed instance for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader and builder are written on the worker thread and read by `onStartCommand` and
     * `onDestroy` on the main thread, so they are volatile. `storage` is replaced by both a load
     * and a save.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager() {
        super("Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager");
    }

    /**
     * The max age is set to 0, which turns off the staleness check in `loadPlaylist`. The 24-hour
     * default in `onHandleIntent` only applies when this extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMillis = 0l;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    public static String getPreferencesPrefix() {
        return PREF_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status from preferences instead of a service field, so callers do not need a
     * running instance. It falls back to UNKNOWN when nothing has been stored. A stored string
     * that is not an enum name makes `valueOf` throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in `isSaving`, because an expand may end
     * in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not marked cancelled while the status is SAVING, so the service can stop without
     * flagging an in-progress save. A running or pending builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                // If we're still loading the playlist then set it to cancelled.
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, which is one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
            // `cancelled` is set on the main thread by `onStartCommand`, so it is checked again
            // after the blocking load returns.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ((storage != null && storage.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The NOT_LOADED broadcast carries whatever status `loadPlaylist` left behind. That is
            // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader finished
            // cancelled without failing.
            if (newPlaylist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            // Notify any listeners that the playlist has been loaded.
            if (newPlaylist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast so that receivers calling
                // `getCurrentPlaylist` see the new one.
                currentPlaylist = newPlaylist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist originalPlaylist = currentPlaylist;

            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Expand the loaded playlist.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test, because `"".equals(null)` is false. The
            // request then reaches `savePlaylist`, which rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            }
            // Read the files, titles, descriptions, and track types arrays.
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;
            if (!cancelled && originalPlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // The builder is stored in the field before tracks are added so that a cancel
                    // arriving meanwhile can reach it through `expander.cancel()`.
                    expander = new Playlist.PlaylistBuilder(originalPlaylist.id,
                            originalPlaylist.name);
                    if (expander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        // The new playlist keeps the id, name, author, image, description and link
                        // of the original. Only the tracks come from the resource arrays.
                        expander.author = originalPlaylist.author;
                        expander.imageUrl = originalPlaylist.imageUrl;
                        expander.description = originalPlaylist.description;
                        expander.link = originalPlaylist.link;
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                            .build();
                    }
                }
            }
            // The builder's own flag is checked after building, because a cancel may have arrived
            // while tracks were being added.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            }
            if (newPlaylist != null) {
                // AudioService receives the playlist before the broadcast goes out. The static
                // playlist is then replaced, so later expand or save requests work on the expanded
                // version.
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist.
                AudioService.onPlaylistExpanded(newPlaylist);

                // Notify any listeners that the playlist has been expanded.
                if (newPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylist.id);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current when this intent is handled. If no load or expand
            // has succeeded, that is null and the save fails with ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * data is fresh. Every other outcome returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The clock is read before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // The stored playlist is stale once it is older than the max age.
                    long age = now - storage.timestamp;
                    // With a max age of 86,400,000 ms, a timestamp two days old gives an age of
                    // 172,800,000 ms, so the status becomes STALE and null is returned. A negative
                    // age, meaning a timestamp ahead of the clock, is also treated as stale. A max
                    // age of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Both rejected input (a null playlist, or a null or empty filename) and an IOException fall
     * through to the single error path at the end. Only a successful save returns early, with
     * SAVED and a broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The load field now wraps the playlist being saved. While the status is SAVING,
            // `onDestroy` leaves it alone, but a cancel request in `onStartCommand` still marks it
            // cancelled.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The field is used for broadcast extras, and the preference copy is used by the static query
     * methods.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // `commit` writes synchronously on the worker thread, so a `readStatus` call made
                // right after sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, including a cancel, for `onHandleIntent`.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The current status name is always included. The filename and playlist id are added only when
     * they are non-null, so receivers must allow for either extra being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
