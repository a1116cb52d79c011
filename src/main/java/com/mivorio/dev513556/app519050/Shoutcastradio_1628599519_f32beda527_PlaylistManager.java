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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Shoutcastradio_1628599519_f32beda527_PlaylistManager extends IntentService {

    // Preferences file name
    private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1628599519_f32beda527.PlaylistManager";
    // Preference keys
    private static final String PLAYLISTMANAGER_STATUS = "STATUS";
    // Broadcast actions and extras
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628599519_f32beda527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Receivers can build these from getActionPrefix(), so keep the prefix and these names in
     * step.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628599519_f32beda527.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628599519_f32beda527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628599519_f32beda527.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Shoutcastradio_1628599519_f32beda527.PlaylistManager.broadcast.ERROR";
    // Intent actions
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev513556.app519050.Shoutcastradio_1628599519_f32beda527.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev513556.app519050.Shoutcastradio_1628599519_f32beda527.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev513556.app519050.Shoutcastradio_1628599519_f32beda527.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Shoutcastradio_1628599519_f32beda527.PlaylistManager.action.CANCEL";
    // Extra keys
    private static final String FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys use a different, shorter prefix than the actions and broadcasts.
     */
    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Default max age = 1 day in millisecs
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 24 * 3600 * 1000;
    // Start off with unknown status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Cache the last loaded or expanded playlist
    private static Playlist cachedPlaylist;
    // Broadcast manager
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand cancels them from the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile boolean cancelled;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Shoutcastradio_1628599519_f32beda527_PlaylistManager() {
        super(Shoutcastradio_1628599519_f32beda527_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent to load a playlist in the background
     * @param ctx the context
     * @param filename filename of the playlist to load
     * @return an intent to pass to startService
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // The explicit component means only this service receives the intent, whatever the action
        // string.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                ctx, Shoutcastradio_1628599519_f32beda527_PlaylistManager.class);
        // Copy filename
        intent.putExtra(FILENAME,  filename);
        // 0 switches off the age check in loadPlaylist, so any saved copy is accepted. The one-day
        // default only applies when this extra is absent.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist from a local file if we have one
     * @param filename Playlist file name
     * @param maxAge Maximum age in millisecs
     * @return an entity for the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null when the file is missing, stale, unreadable, cancelled or failed. The
        // reason is left in status, except for cancel, which leaves it as LOADING.
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        try {
            if (playlistStore != null) {
                // The clock is read before opening, so the age is measured from when this load
                // started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long playlistAge = now - playlistStore.timestamp;
                    // maxAge <= 0 means no limit. A negative age (saved time in the future) counts
                    // as stale. Example: maxAge 86400000 and saved 7200000 ms ago gives FRESH.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        playlist = playlistStore.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // Data is stale
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // This must stay before the IOException catch, because FileNotFoundException is a
            // subclass of it.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the playlist status from preferences
     * @param ctx the context to read preferences from
     * @return the stored playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLISTMANAGER_STATUS)) {
            // The stored string must be a PlaylistStatus name, because valueOf throws on anything
            // else.
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLISTMANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Provides a prefix for custom actions so that the caller can register broadcast receivers
     * using a known action
     * @return A prefix to prepend to custom action ids 
     */
    public static String getActionPrefix() {
        // This matches the leading part of every broadcast and action name above, but not the
        // extra keys, which use a shorter prefix.
        return "com.mivorio.dev513556.app519050.Shoutcastradio_1628599519_f32beda527.PlaylistManager.";
    }

    /**
     * Allows external code to set the cached playlist
     * @param playlist the playlist to put in the cache
     */
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Saves a playlist to file
     * @param playlist the playlist to save
     * @param filename the filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the write and is reported as
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            try {
                if (playlistStore != null) {
                    playlistStore.save(this, filename);
                    saved = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // pass through to report inability to save
            }
        }
        if (saved) {
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            // Whatever happened, we failed to save the playlist
            updateStatus(PlaylistStatus.ERROR_SAVING);
            // No playlist id is sent with a save error.
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the status enum and stores the new value in preferences
     * @param newStatus the new status value
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Status goes to preferences as well as the field, so the static is* helpers can read it
        // without a service instance.
        putStatusPref(PLAYLISTMANAGER_STATUS, newStatus);
    }

    /**
     * Broadcasts a message to indicate that the playlist was saved
     * @param filename the filename it was saved to
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Allows other methods to access the PlaylistManager preferences
     * @param key the key to use for reading the prefs
     * @param value the value to put in the prefs
     */
    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // updateStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a message to indicate that an error occurred
     * @param playlistFilename the filename of the playlist that the error relates to
     * @param playlistId the id of the playlist that the error relates to (where available)
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_ERROR);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever status was set last, so callers update status before calling here.
        expandedIntent.putExtra(STATUS, status.name());
        if (playlistFilename != null) {
            expandedIntent.putExtra(FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            expandedIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(expandedIntent);
    }

    /**
     * Returns the cached playlist
     * @return the cached playlist
     */
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Quick lookup of current status to determine whether a playlist is being expanded
     * @param ctx the context to read the preferences from
     * @return true if a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // These read the persisted status, not the instance field.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Quick lookup of current status to determine whether a playlist is either being loaded
     * or expanded
     * @param ctx the context to read the preferences from
     * @return true if a playlist is being either loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Quick lookup of current status to determine whether a playlist is either being saved
     * or expanded
     * @param ctx the context to read the preferences from
     * @return true if a playlist is being either saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Grab the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is reused for saving, so it is not marked cancelled while a save is in
        // progress.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            // Stop a load that is still running
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // We're expanding the playlist
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Get the action from the intent
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before validation, so isLoadingOrExpanding is true for the whole
                // attempt.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Default maxAge is one day in millis
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    // Nothing to load
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation wins even when a playlist was loaded. The cache is then left
                    // unchanged.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Playlist loading has been interrupted, broadcast this
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else  if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Broadcast a message to indicate that the playlist was loaded
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is set before broadcasting, so receivers calling
                            // getCachedPlaylist get this playlist.
                            cachedPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(FILENAME, filename);
                            loadedIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Failed to load the playlist for some reason
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status reports why: NOT_FOUND, STALE or ERROR_LOADING.
                        loadedIntent.putExtra(STATUS, status.name());
                        loadedIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                String oldPlaylistId = null;
                Playlist expanded = null;
                // Expansion works on the cached playlist, so a load or setCachedPlaylist must come
                // first.
                Playlist playlist = cachedPlaylist;
                if (playlist != null) {
                    oldPlaylistId = playlist.id;
                    // All four array ids must be supplied, because getStringArray with the default
                    // 0 throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // Expansion has been interrupted, broadcast this
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Carry the playlist details over to the expanded playlist
                                expander.link = playlist.link;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;

                                expanded = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is only checked after build returns.
                    if (expander != null && expander.isCancelled()) {
                        // Expansion has been interrupted, broadcast this
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expanded != null) {
                        // We've expanded the playlist
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            // Broadcast a message to indicate that the playlist was expanded
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced before broadcasting, so receivers see the
                            // expanded playlist.
                            cachedPlaylist = expanded;
                            expandedIntent.putExtra(PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // This runs after the EXPANDED broadcast, so status moves on to SAVING
                            // and then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Whatever happened, we failed to expand the playlist
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // Whatever happened, we failed to expand the playlist
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                // This saves whatever is cached. If nothing is cached, ERROR_SAVING is broadcast.
                savePlaylist(cachedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a job that
        // is already running instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // If the intent is to cancel current activity, try to do so
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // We're expanding the playlist
                expander.cancel();
            }
            // Stop the service
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
