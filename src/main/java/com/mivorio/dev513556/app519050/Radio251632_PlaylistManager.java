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
 * An {@link android.app.IntentService} subclass for expanding, loading, and saving playlists as background tasks.
 * <ul>
 * <li>Expanding adds track files, titles, descriptions, and types from string array resources.</li>
 * <li>Saves the current playlist to a file.</li>
 * <li>Loads a playlist file.</li>
 * <li>Can cancel an ongoing load/expand operation.</li>
 * <li>Sends broadcasts during load/expand/save, notifying the app when a task has completed/been cancelled, as well as notifying the app when errors occur.</li>
 * </ul>
 */
public class Radio251632_PlaylistManager extends IntentService {
    // shared between the main thread (onStartCommand(), onDestroy()) and the worker thread
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled; // set when a cancel request arrives
    private volatile Playlist.PlaylistLoader loader; // kept so that a load can be cancelled
    private volatile Playlist.PlaylistBuilder builder; // kept so that an expand can be cancelled

    private LocalBroadcastManager localBroadcastManager;

    private static Playlist currentPlaylist;

    public Radio251632_PlaylistManager() {
        super("Radio251632_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.";
    }

    /**
     * Creates an intent that starts this service to load the playlist file with the given <i>filename</i>,
     * whatever the age of the file.
     * <p>
     * The result is broadcast.
     *
     * @see #onHandleIntent
     */
    /* package */ static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio251632_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0, so the one-day default in onHandleIntent() does not apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    /**
     * Loads the playlist file with the given name, unless it is older than maxAgeMillis
     * (a maxAgeMillis of 0 or less means no age limit).
     *
     * @return the loaded Playlist object, or null
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open(), so the time open() spends is not counted in the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename); // init.
                // open() may end cancelled or failed without throwing. Then nothing is loaded; the
                // status stays LOADING if cancelled and becomes ERROR_LOADING if failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAgeMillis of 0 or less skips the check. Otherwise a file dated in the
                    // future (negative age) or older than the limit is STALE and is not loaded, so
                    // null is returned. Example: limit 86,400,000 (one day), file modified 25
                    // hours ago, age 90,000,000, so STALE.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this); // load
                        setStatus(PlaylistStatus.FRESH);
                        // save reference to playlist object
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must precede the IOException catch. FileNotFoundException is its subclass and
                // would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /* package */ static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(_PACKAGE_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // A missing key leaves UNKNOWN.
            if (sharedPreferences.contains(MY_PREF_STATUS)) {
                String statusStr = sharedPreferences.getString(MY_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // Only names written by saveStatus() are expected; valueOf throws
                // IllegalArgumentException for any other string.
                playlistStatus = PlaylistStatus.valueOf(statusStr);
            }
        }
        return playlistStatus;
    }

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to persistent storage with the given <i>filename</i>.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // When filename is null, the error broadcast carries no filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy() can tell that a save is running. A cancel through
            // onStartCommand() still marks this handler cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Callers set the status before broadcasting, because broadcastError() and the not-loaded
     * broadcast read this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(MY_PREF_STATUS, status); // persisted so that readStatus() can see it
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename); // saved to this file
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
        Stores a status under the given key via shared preferences.
    */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(_PACKAGE_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus() on another thread sees the new
                // value once setStatus() returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */ static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the field, so it needs no service instance. The
        // value outlives the process, so a status written before the process ended is still
        // reported.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a running load, but not a save
        boolean isSaving = status == PlaylistStatus.SAVING;
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled.
        if (!isSaving && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Performs a load/expand/save of the playlist data file as specified in the given intent.
     * To load a playlist, specify an {@link #ACTION_LOAD} with the data file name extra. To expand a
     * playlist, specify an {@link #ACTION_EXPAND} with the resource id extras. To save the current
     * playlist to permanent storage, specify an {@link #ACTION_SAVE} with the data file name extra.
     * <p>
     * The result is broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                    // ok or was playlist cancelled?
                    if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast the loaded playlist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers calling getCurrentPlaylist()
                            // get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename); // loaded with this file
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // loaded with this playlist
                            // Broadcasts the Intent to receivers in this app.
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a setCurrentPlaylist() call during the expand
                // does not change the source.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = sourcePlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id. getStringArray()
                    // then throws Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename passes this check,
                    // and savePlaylist() then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // kept in a field so that a cancel request can stop it
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (builder != null) {
                                String[] fileSpecs = res.getStringArray(filesResId);
                                String[] titleSpecs = res.getStringArray(titlesResId);
                                String[] descriptionSpecs = res.getStringArray(descriptionsResId);
                                String[] typeSpecs = res.getStringArray(typesResId);
                                builder.link = sourcePlaylist.link;
                                builder.author = sourcePlaylist.author;
                                builder.description = sourcePlaylist.description;
                                builder.imageUrl = sourcePlaylist.imageUrl;
                                playlist = builder.addTracks(fileSpecs, titleSpecs, descriptionSpecs, typeSpecs).build();
                            }
                        }
                    }
                    // ok or was playlist cancelled?
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // broadcast the expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // save playlist reference
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // expanded with this playlist
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers learn of the
                            // expansion before the save result.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist() reports ERROR_SAVING if no playlist has been loaded or expanded
                // yet.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel requests are handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent() may be busy on the worker, so a
        // cancel takes effect at once instead of waiting in the queue. The intent is still passed
        // on and later reaches onHandleIntent(), which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Never cleared in this class, so any load or expand this instance handles afterwards
            // reports as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.";
    /**
     * Differs from ACTION_PREFIX, so extras must use these constants rather than keys built from
     * getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";

    /*
     * Actions supported for PlaylistManager's service interface.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /*
     * LocalBroadcast actions supported for PlaylistManager's broadcasts.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * ACTION_PREFIX without its trailing dot, used as the shared preferences file name.
     */
    private static final String _PACKAGE_PREFIX = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String MY_PREF_STATUS = "STATUS";

    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms. Applies only when a load intent has no max-age
     * extra; createLoadIntent() passes 0 to lift the limit.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1L * 24 * 60 * 60 * 1000; // 1 day
}
