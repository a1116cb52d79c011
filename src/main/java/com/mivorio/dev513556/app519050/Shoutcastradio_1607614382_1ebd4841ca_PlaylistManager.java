/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. LOAD reads a stored playlist through a Playlist.PlaylistLoader and checks its age.
 * EXPAND builds a new playlist from four string-array resources on top of the static current
 * playlist. SAVE writes the current playlist to a file. Every state change goes through setStatus,
 * which keeps a volatile field and a SharedPreferences copy in step so the static readStatus
 * helpers can report progress; cancel requests are caught in onStartCommand on the main thread and
 * set flags that the worker checks after each long step.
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

public class Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager
        extends IntentService {
    /**
     * Used as the base of the action and broadcast names and also as the SharedPreferences file
     * name for the stored status; the extra names use a different prefix.
     */
    private static final String MY_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = MY_PREFIX + ".broadcast.";

    private static final String STATUS_PREFS_KEY = "STATUS";
    /**
     * Static, so it outlives a single service instance while the process lives; LOAD and EXPAND
     * replace it, while EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return MY_PREFIX + ".";
    }
    /**
     * MY_PREFIX is a compile-time constant, so it is already set when this static initializer
     * calls getActionPrefix.
     */
    static final String ACTION_PREFIX = getActionPrefix();
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The same field holds the loader for reading and the one for writing; onDestroy relies on the
     * SAVING status to tell them apart.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Nothing in this class sets this back to false, so after one cancel request every later LOAD
     * or EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager() {
        super("Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age; an intent without
     * this extra gets the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending save is left alone so that stopping the service does not abort a
        // write; only loads are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check the action, in case we're being cancelled.
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs at once on the main thread,
            // whereas onHandleIntent would only reach this intent after the current job ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service triggers onDestroy, which repeats the cancel for any loader
                // or expander still pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get parameters
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, i.e. 24 h.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name ends the request with ERROR_LOADING and an error broadcast
                // that carries no file name.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                // Try to load the playlist
                Playlist plist = loadPlaylist(fileName, maxAgeMillis);

                // If we have been cancelled, indicate this status.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // This check runs before plist is inspected, so a cancellation wins even if a
                    // playlist was read; an expander cancelled by an earlier EXPAND on this
                    // instance also makes the load report cancellation.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                // A null result without cancellation leaves whatever status loadPlaylist set.
                if (plist == null) {
                    // Error loading playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason set by loadPlaylist, e.g. NOT_FOUND or STALE.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Playlist loaded. Update current playlist.
                    if (plist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so a
                        // receiver that calls getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(plist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist plist = getCurrentPlaylist();
                if (plist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                // Get parameters
                String plistId = plist.id;
                // Each resource id defaults to 0 when the extra is missing; the four arrays are
                // read and handed together to addTracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name disables saving, but a null name does not: it passes this test,
                // and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                // If we have been cancelled, indicate this status.
                if (cancelled) {
                    // Bails out before any resources are read, reporting the id of the playlist
                    // that was to be expanded.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, plist.id);
                    return;
                } else {
                    // Try to expand the playlist
                    final Resources resList = getResources();
                    if (plist != null && resList != null) {
                        // Kept in the field rather than a local so onStartCommand and onDestroy
                        // can cancel it while addTracks or build is running.
                        expander = new Playlist.PlaylistBuilder(plist.id, plist.name);
                        if (expander != null) {
                            String[] files = resList.getStringArray(filesResId);
                            String[] titles = resList.getStringArray(titlesResId);
                            String[] descriptions = resList.getStringArray(descriptionsResId);
                            String[] trackTypes = resList.getStringArray(trackTypesResId);
                            // Only these metadata fields are carried over from the old playlist;
                            // the track list comes entirely from the resource arrays.
                            expander.link = plist.link;
                            expander.author = plist.author;
                            expander.description = plist.description;
                            expander.imageUrl = plist.imageUrl;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If we have been cancelled, indicate this status.
                if (expander != null && expander.isCancelled()) {
                    // Checked after building because a cancel can arrive while the build is in
                    // progress; the result is then discarded.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, plistId);
                    return;
                }

                if (newPlaylist == null) {
                    // Error expanding the playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, plistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast and
                    // before the optional save.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // Playlist expanded. Update current playlist.
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save the new playlist, if requested.
                    if (saveAfterExpanding) {
                        // The save runs in this same worker call, so status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, fileName);
                    }
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Get parameters
                Playlist plist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist or a null or empty name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(plist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // This is currently handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh; otherwise it returns null and records why in the
     * status. The time is taken before loading, and age = now - loader.timestamp. Example: with a
     * limit of 86400000 and a timestamp 10 h old, age = 36000000, so the result is FRESH. A
     * timestamp in the future gives a negative age and counts as STALE unless the limit is 0 or
     * less.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // When the loader was cancelled, the status stays LOADING and the caller's
                // cancellation check reports it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it sets SAVED, broadcasts and returns early; a bad argument or an IOException
     * falls through to the shared ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Try to save the playlist (if specified, i.e. non-null or non-empty).
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy now sees this saving loader; the SAVING
            // status set just above keeps it from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // Playlist was saved at new location. Notify the app.
                sendPlaylistSavedBroadcast(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we reach this point, then we couldn't save the file, either because
        // of a bad parameter or an I/O error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * The current status name is always attached so receivers can tell a cancellation from a
     * failure; the file name and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistSavedBroadcast(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field is updated first and the preference second, so threads in this process see the new
     * value before it is persisted.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(MY_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously; this is acceptable here because setStatus is called
                // from the worker thread or from code it runs.
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(MY_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS_KEY))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Reads the persisted status, so it reflects the last value written by any instance of this
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING also covers a save that runs straight after an expand in the same EXPAND request.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
