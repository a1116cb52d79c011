/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks the branch by intent action.
 * Loading reads a stored playlist through a PlaylistLoader and checks its age; expanding rebuilds
 * the shared current playlist from string-array resources with a PlaylistBuilder and can then save
 * it; saving writes the current playlist through a PlaylistLoader. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so the static helpers
 * can read progress from any context. A cancel request is caught in onStartCommand on the main
 * thread, so it can reach the loader or builder while a request is still running.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Shoutcastradio_1628602378_b5fc998f54_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Shoutcastradio_1628602378_b5fc998f54.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Shoutcastradio_1628602378_b5fc998f54.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Shoutcastradio_1628602378_b5fc998f54.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Shoutcastradio_1628602378_b5fc998f54.PlaylistManager.action.CANCEL";
    /**
     * Every action string in this class begins with this prefix, including the broadcast actions
     * built from APP_PREFIX, so receivers can match them through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628602378_b5fc998f54.PlaylistManager.";

    private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    /**
     * Read by the load branch; when the extra is absent, onHandleIntent falls back to its own
     * default age limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String APP_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628602378_b5fc998f54";
    private static final String ACTION_PLAYLIST_LOADED = APP_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = APP_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = APP_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    private static final String ACTION_PLAYLIST_SAVED = APP_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = APP_PREFIX + ".PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Set in onCreate before any request runs. Only receivers registered with the same
     * LocalBroadcastManager in this process get these broadcasts.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String STATUS = "STATUS";
    private static final String PREF_FILE = APP_PREFIX + ".PlaylistManager";
    /**
     * Written on the worker thread and read on the main thread by onDestroy and broadcastError,
     * hence volatile; updateStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save so that onStartCommand and onDestroy, on the main thread, can
     * mark the running loader cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by each expand request so that a cancel arriving on the main thread can stop the build
     * in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel request; the load branch checks it after loading and the expand branch
     * checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance. A successful load or expand replaces it,
     * and the save and expand branches read it.
     */
    private static Playlist currentPlaylist;

    /**
     * The name is used for the worker thread that runs onHandleIntent.
     */
    public Shoutcastradio_1628602378_b5fc998f54_PlaylistManager() {
        super("Shoutcastradio_1628602378_b5fc998f54_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the given playlist file.
     *
     * @see IntentService
     *
     * @return The intent that starts playlist loading
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ctx, Shoutcastradio_1628602378_b5fc998f54_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 overrides the default in onHandleIntent, and loadPlaylist skips the age check
        // when the limit is 0 or less, so this load accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a saved playlist from private storage
     * @param filename Filename used for private storage
     * @param maxAgeMilliSecs Maximum accepted age of the saved playlist; 0 or less means any age
     * @return The loaded playlist, or null if playlist
     * didn't exist or had errors
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist pl = null;
        // A fresh loader is kept in the field so that a cancel request can flag it while load
        // runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load returns null but keeps the LOADING status; onHandleIntent then
                // sees the cancelled loader and records CANCELLED_LOADING. Only a failure sets
                // ERROR_LOADING here.
                if (loader.isCancelled() || loader.hasFailed()) {
                    pl = null;
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Playlist was successfully loaded - make sure it is not too old
                    long playlistAge = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0) {
                        // A negative age means the saved timestamp is later than now, and it is
                        // treated as stale too. Example: limit 60000, saved 90000 ms ago, age
                        // 90000 > 60000, so STALE and null.
                        if (playlistAge < 0 || playlistAge > maxAgeMilliSecs) {
                            pl = null;
                            updateStatus(PlaylistStatus.STALE);
                            return pl;
                        }
                    }
                    // The playlist is only built after the age check passes, and FRESH is recorded
                    // before the audio service is told.
                    pl = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);

                    // Notify service
                    AudioService.onPlaylistLoaded(pl);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, so a
                // missing file gets NOT_FOUND rather than ERROR_LOADING.
                pl = null;
                updateStatus(PlaylistStatus.NOT_FOUND);
                // Will return null
            } catch (IOException e) {
                e.printStackTrace();
                pl = null;
                updateStatus(PlaylistStatus.ERROR_LOADING);
                // Will return null
            }
        }

        return pl;
    }

    /**
     * Reads the status last stored by writeStatus, so code outside the service can see progress.
     * It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for text that is not a PlaylistStatus
                // constant name; writeStatus always stores name().
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the static playlist that a later save or expand request will work on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Based on the stored status, so it reflects the last step recorded by any instance of the
     * service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, since an expand request can end by saving.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left alone, so cancellation is only applied to a loader used
        // for loading.
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Any builder still pending or running is stopped; the expand branch then sees isCancelled
        // and records CANCELLED_EXPANDING.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Saves given playlist to private storage
     * @param pl Playlist to save
     * @param filename Filename used for private storage; must be unique app-wide
     */
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist happens when a save comes before any load or expand has set
        // currentPlaylist. It is reported like an empty filename, as ERROR_SAVING.
        if (pl == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is recorded before the loader field is replaced, so onDestroy will not mark this
        // saving loader cancelled.
        updateStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(pl);
        if (this.loader == null)
            return;
        try {
            loader.save(this, filename);

        } catch (IOException e) {
            e.printStackTrace();

            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVED is only reached when save returned without an IOException.
        updateStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(filename);
    }

    /**
     * All status changes go through here so that the field read by broadcastError and the stored
     * copy read by readStatus agree.
     */
    private void updateStatus(PlaylistStatus stat) {
        this.status = stat;
        writeStatus(STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus sees the new status as soon
     * as updateStatus returns.
     */
    private void writeStatus(final String statusName, final PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     * @param filename (optional) the full filename of the playlist
     * @param playlistId (optional) the playlist's identifier
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure occurred, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, which waits
     * behind earlier requests. That is why cancellation happens here.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Ends the service; onDestroy then stops any pending or running loader or builder
                // again.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, including the cancel, whose
        // branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see the request
                // start even if it fails at once.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets 0, so this default only applies to intents built
                // without that extra.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked even when a playlist came back, so a cancel overrides a successful load
                // and CANCELLED_LOADING replaces the status loadPlaylist set.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null) {
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // The status here is NOT_FOUND, STALE or ERROR_LOADING, as set by
                    // loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current; if none has been set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is copied to a local so the whole expansion uses one
                // playlist even if the static changes.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each resource id extra that is absent reads as 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename. A null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist pl = null;
                if (this.cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The builder keeps the current playlist's id and name, and the lines
                        // below copy its description, author, image and link. The tracks come only
                        // from the four resource arrays.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = this.expander;
                            builder.description = playlist.description;
                            builder.author = playlist.author;
                            builder.imageUrl = playlist.imageUrl;
                            builder.link = playlist.link;
                            pl = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build ends the request here, before currentPlaylist is
                // replaced, so the old playlist stays current.
                if ((this.expander != null && this.expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // The audio service is told before the broadcast is sent and before the static
                // playlist is replaced.
                if (pl != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl);
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (pl != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current, so a later save request writes this
                    // version.
                    currentPlaylist = pl;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Runs after the expanded broadcast, so the status moves on from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (save)
                    savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
