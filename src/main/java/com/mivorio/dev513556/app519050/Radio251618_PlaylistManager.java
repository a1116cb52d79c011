/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each step is recorded as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, and results are announced through local broadcasts. The playlist produced by the
 * last successful load or expand sits in a static field, so expand and save intents work on
 * whatever an earlier intent left there. Cancel intents are acted on in onStartCommand on the main
 * thread, setting flags and loader or builder state that the worker checks after its long steps.
 * Static helpers let other components build a load intent and read the stored status without
 * binding.
 */
package com.mivorio.dev513556.app519050;

import static com.mivorio.dev513556.app519050.PlaylistStatus.CANCELLED_EXPANDING;
import static com.mivorio.dev513556.app519050.PlaylistStatus.CANCELLED_LOADING;
import static com.mivorio.dev513556.app519050.PlaylistStatus.ERROR_EXPANDING;
import static com.mivorio.dev513556.app519050.PlaylistStatus.ERROR_LOADING;
import static com.mivorio.dev513556.app519050.PlaylistStatus.ERROR_SAVING;
import static com.mivorio.dev513556.app519050.PlaylistStatus.EXPANDED;
import static com.mivorio.dev513556.app519050.PlaylistStatus.EXPANDING;
import static com.mivorio.dev513556.app519050.PlaylistStatus.FRESH;
import static com.mivorio.dev513556.app519050.PlaylistStatus.LOADING;
import static com.mivorio.dev513556.app519050.PlaylistStatus.NOT_FOUND;
import static com.mivorio.dev513556.app519050.PlaylistStatus.SAVED;
import static com.mivorio.dev513556.app519050.PlaylistStatus.SAVING;
import static com.mivorio.dev513556.app519050.PlaylistStatus.STALE;
import static com.mivorio.dev513556.app519050.PlaylistStatus.UNKNOWN;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio251618_PlaylistManager extends IntentService {
    /**
     * The builder and loader fields are volatile because onStartCommand and onDestroy run on the
     * main thread and cancel whatever job the worker thread last created; neither field is cleared
     * when a job ends.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Other helpers read this field rather than the preference: broadcastError and the not-loaded
     * broadcast put it into their intents, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set only by a cancel intent; once set, it stays set for this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance and outlives a single run of the service; it is
     * replaced by a successful load or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; without this extra,
     * onHandleIntent would fall back to the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Radio251618_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loaded and is young enough. Otherwise it returns null
     * with the status set to STALE, NOT_FOUND or ERROR_LOADING, or, when the loader was cancelled,
     * left at the LOADING set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus failedLoadStatus;
            try {
                Playlist playlist = null;
                // Taken before the read, so the age is measured from when the request started, not
                // from when a slow load finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // stop if the loader was cancelled or aborted
                if (loader.hasFailed()) setStatus(ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return null;
                // Example: with now = 90,000,000 and a timestamp of 0, fileAge is 90,000,000,
                // which exceeds the default 86,400,000, so the file is STALE. A negative age, with
                // a timestamp later than now, also counts as stale unless maxAgeMillis is 0 or
                // less.
                long fileAge = now - loader.timestamp;
                // check if loaded file is too old
                if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent stores it
                    // as currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(STALE);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failedLoadStatus = NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failedLoadStatus = ERROR_LOADING;
            }
            // Reached only from the two catch blocks, since every path through the try block
            // returns.
            setStatus(failedLoadStatus);
        }
        return null;
    }

    /**
     * Reads the status last written by any instance, so it can be called while the service is not
     * running. It returns UNKNOWN when nothing has been stored yet; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the playlist that later expand and save intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * carrying that filename, if any. Otherwise a loader wrapping the playlist replaces the loader
     * field, and onDestroy will not cancel it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the preference together, so in-process code and the static status
     * readers agree once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(KEY_STATUS, status);
    }

    /**
     * Receivers learn which file was written; no playlist id is sent.
     */
    private void broadcastSaved(String filename) {
        String action = PREFIX + "broadcast.PLAYLIST_SAVED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, which is acceptable here because setStatus is only called
     * from the worker thread.
     */
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status placed in the intent is whatever the caller has just set, so every caller calls
     * setStatus before this; either identifier may be omitted when it is null.
     */
    private void broadcastError(String filename, String playlistId) {
        String action = PREFIX + "broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    /**
     * An expand counts as loading too, so a caller waiting for a load also waits for an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }


    public Radio251618_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio251618_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled; onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by writing its state directly, while the builder below is
            // cancelled through its cancel() method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true from
                // the start of the request.
                setStatus(LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel that arrives during
                    // the load wins even if a playlist came back. Any builder still held from an
                    // earlier expand is also checked.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            String receiverAction = PREFIX + "broadcast.PLAYLIST_LOADED";
                            Intent receiverIntent = new Intent();
                            receiverIntent.setAction(receiverAction);
                            receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // A loaded playlist becomes current only here, after loadPlaylist has
                            // already notified AudioService.
                            currentPlaylist = playlist;
                            receiverIntent.putExtra(EXTRA_FILENAME, filename);
                            receiverIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(receiverIntent);
                        }
                    } else {
                        // A null playlist without cancellation ends here; the status extra lets
                        // receivers tell a stale file from a missing or unreadable one.
                        String receiverAction = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
                        Intent receiverIntent = new Intent();
                        receiverIntent.setAction(receiverAction);
                        receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
                        receiverIntent.putExtra(EXTRA_STATUS, status.name());
                        receiverIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(receiverIntent);
                    }
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // A local copy of the static field, so a concurrent setCurrentPlaylist cannot swap
                // the source midway through the expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;
                    // Each id names a string-array resource; the four arrays are handed together
                    // to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    Playlist newPlaylist = null;
                    String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with the flag true and a filename of "" there is no save. With the
                    // flag true and no filename extra (null), the save is attempted and
                    // savePlaylist rejects it with ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(savedFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building ends the intent here with the source
                    // id in the error broadcast.
                    if (cancelled) {
                        newPlaylist = null;
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder keeps the source id, name and metadata, so the
                            // expanded playlist carries the same id; only the tracks come from
                            // resources.
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.description = sourcePlaylist.description;
                                builder.author = sourcePlaylist.author;
                                builder.imageUrl = sourcePlaylist.imageUrl;
                                builder.link = sourcePlaylist.link;
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Builder cancellation is checked first, so a cancelled build is reported as
                    // CANCELLED_EXPANDING whether or not it returned a playlist.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the expanded
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            String receiverAction = PREFIX + "broadcast.PLAYLIST_EXPANDED";
                            Intent receiverIntent = new Intent();
                            receiverIntent.setAction(receiverAction);
                            receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;
                            receiverIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(receiverIntent);
                        }
                        // The save follows the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, savedFilename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // stop IntentService immediately
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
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


    /**
     * The prefix forms every action and broadcast action name, and receivers must match these
     * strings exactly; the extras use their own separate names.
     */
    private static final String PREFIX = "com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Radio251618.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_PLAYLIST_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = PREFIX + "action.SAVE";

    private static final String ACTION_PLAYLIST_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This is 86,400,000 ms, used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000l;  // one day
}
