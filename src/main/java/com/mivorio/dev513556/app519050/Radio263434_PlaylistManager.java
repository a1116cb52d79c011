/*
 * Runs playlist jobs one at a time on a background worker thread: loading a playlist file,
 * expanding the current playlist with tracks read from string-array resources, and saving it. Each
 * job moves a PlaylistStatus through setStatus, which keeps it in a field and also commits it to
 * private SharedPreferences, so the static isLoading, isBusy and isExpanding checks can read it
 * from any context. Results go out as local broadcasts whose extras carry the filename, playlist
 * id or status name. The loaded or expanded playlist is kept in a static field that the SAVE and
 * EXPAND actions then use. A CANCEL intent is caught in onStartCommand on the calling thread and
 * flags the running loader or builder, which the worker checks once the load or build returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio263434_PlaylistManager extends IntentService {

    /**
     * Requests handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.action.CANCEL";

    /**
     * Keys for the four string-array resource ids that an EXPAND intent carries; a missing one
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * see them.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    /**
     * Maximum file age for LOAD; zero or a negative value disables the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; status mirrors the value persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and checked by both LOAD and EXPAND before they report a result.
     */
    private volatile boolean cancelled;

    /**
     * The most recent loader and builder are kept here so that a cancel arriving on another thread
     * can reach the job in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager localBroadcastManager;

    public Radio263434_PlaylistManager() {
        super("Radio263434_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist accept the file whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Radio263434_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Shared by every instance: LOAD and EXPAND replace it, EXPAND uses it as its base, and SAVE
     * writes it out.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns null when the file is stale, missing or unreadable, or when the header read was
     * cancelled or failed. A cancel leaves the status as the caller set it; a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String xmlFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which is
                // fresh for a max age of 86,400,000.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, xmlFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timestampMillis = loader.timestamp;
                    long ageMillis = nowMillis - timestampMillis;
                    // A timestamp later than now gives a negative age, which counts as stale
                    // whenever a positive max age is set.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told of the new playlist here, before
                        // onHandleIntent checks for a cancel or broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so callers outside the service can query it. An
     * absent key yields UNKNOWN, and a stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Must match the preferences name used in saveStatusPref.
        final String prefsKey = "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager";
        final String statusKey = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(statusKey)) {
            status = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared start of every ACTION_ constant in this class, both requests and broadcasts, so a
     * receiver can match them by prefix; the EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the shared field lets onDestroy see it and skip
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // lets the compiler accept the IOException catch below
                if (false) {
                    throw (IOException) null;
                }
                loader.save(this, filename);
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

    /**
     * Every status change is committed to preferences synchronously, so the static readers see it
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(final String name, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev513556.app519050.Radio263434.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stores the enum constant's name, which readStatus turns back into a constant
                // with valueOf.
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell CANCELLED_LOADING, ERROR_LOADING,
     * ERROR_SAVING and the expanding errors apart; a null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(ACTION_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too, whereas isBusy counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Try to cancel loading
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets the status to LOADING, then to whatever loadPlaylist sets, then sends a
            // LOADED, NOT_LOADED or error broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals wins over a result, even a playlist already
                    // handed to the audio service.
                    if (cancelled || !(loader == null || !loader.isCancelled())
                            || !(expander == null || !expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(ACTION_PLAYLIST_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            statusIntent.putExtra(EXTRA_FILENAME, filename);
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(statusIntent);
                        }
                    } else {
                        // Playlist not loaded
                        Intent statusIntent = new Intent();
                        // EXTRA_STATUS gives the reason set in loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        statusIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(statusIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the current one's id, name and metadata, plus
                // tracks read from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // The four arrays are passed together to addTracks, so callers should supply
                    // all four ids; 0 is not a valid resource id, and getStringArray throws
                    // Resources.NotFoundException for it.
                    final int allfileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int alltitleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int alldescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int alltrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, so a save can still be requested;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist loaded = null;
                    boolean cancelReported = false;
                    // A cancel already received skips building, and cancelReported stops the
                    // checks below from reporting it a second time.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        cancelReported = true;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] fileNameArray;
                                String[] titleArray;
                                String[] descriptionArray;
                                String[] trackTypeArray;
                                fileNameArray = resources.getStringArray(allfileResId);
                                titleArray = resources.getStringArray(alltitleResId);
                                descriptionArray = resources.getStringArray(alldescriptionsResId);
                                trackTypeArray = resources.getStringArray(alltrackTypesResId);
                                // Description, author, image URL and link are copied from the
                                // current playlist; only the tracks come from the resources.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.description = playlist.description;
                                builder.author = playlist.author;
                                builder.imageUrl = playlist.imageUrl;
                                builder.link = playlist.link;
                                loaded = builder.addTracks(fileNameArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }
                    if (cancelReported) {
                        // Status and error were already set and sent above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (loaded != null) {
                        // On success the audio service is told first, then currentPlaylist is
                        // replaced and EXPANDED is broadcast. The optional save runs only after
                        // that, so SAVED follows EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loaded);
                        if (loaded != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(loaded);
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            localBroadcastManager.sendBroadcast(statusIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(loaded, filename);
                        }
                    } else {
                        // Reached when resources or the builder were unavailable, or when build
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared currentPlaylist under the given filename; savePlaylist sets
                // SAVING again and handles null input.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job still
        // running on the worker. The intent is still passed to super and later reaches
        // onHandleIntent, which does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which flags any work still running or
                // pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
