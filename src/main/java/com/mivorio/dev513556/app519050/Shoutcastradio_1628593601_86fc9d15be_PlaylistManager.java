/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. onHandleIntent picks the branch by
 * action. Loading goes through loadPlaylist. Expanding builds a new playlist from four
 * string-array resources and can chain into savePlaylist. Saving writes the static current
 * playlist. Every status change goes through setStatus, which keeps the status in a field for
 * broadcasts and persists it to SharedPreferences so the static readStatus helpers can check
 * progress from any context. Cancellation arrives through onStartCommand, which flags the service
 * and the active loader or expander so the worker can see it.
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
 * The loader, expander, status and cancelled fields are volatile because onStartCommand writes
 * them on the main thread while onHandleIntent reads them on the worker thread.
 */
public class Shoutcastradio_1628593601_86fc9d15be_PlaylistManager extends IntentService {

    /**
     * Create and return the intent for a LOAD request
     */
    static Intent createLoadIntent(Context context, String filename) {

        // A max age of 0 turns off the staleness check in loadPlaylist, so any successful load
        // counts as FRESH. An intent with no max-age extra gets the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load a playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;
        // The loader is stored in the field before loading starts, so a cancel from onStartCommand
        // or onDestroy can mark it while load is still running.
        playlistLoader = new Playlist.PlaylistLoader();

        try {

            if (playlistLoader != null) {

                // The time is taken before the load, so time spent loading does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled loader sets no status here. Status stays LOADING and null is
                // returned. A failed loader sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMilliSecs = now - playlistLoader.timestamp;

                    // Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
                    // the age is over the limit, so the status is STALE and null is returned. A
                    // negative age, meaning a timestamp later than now, also counts as stale. A
                    // max age of 0 or less skips the check entirely.
                    if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    }

                    else {
                        // Only this branch yields a playlist. AudioService is told about it before
                        // the caller broadcasts it.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (FileNotFoundException fileNotFound) {
            // FileNotFoundException is caught before IOException because it is a subclass, so a
            // missing file gets NOT_FOUND rather than the generic error. Null is returned in every
            // failure path.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Save a playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename fails before any loader is made. A null
        // filename is left out of the error broadcast.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel targets this saver. onDestroy leaves
            // it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is persisted before the broadcast, so receivers that call readStatus
                    // see SAVED.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Get the prefix of this service's action and broadcast names
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Get the current status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        // UNKNOWN comes back when no status has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {

            if (sharedPreferences.contains(KEY_STATUS)) {
                // The stored string is the exact enum name written by saveStatus, which valueOf
                // maps back to the constant.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Test if an expanding playlist is in progress
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Test if a playlist is either loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        // The status is read once, so both comparisons test the same value.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Test if a playlist is either saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager";

    private static final String PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.";

    /**
     * Extras use a different prefix from actions and broadcasts, so their names must come from
     * these constants, not from getPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.extra.";

    private static final String KEY_STATUS = "STATUS";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by an ACTION_CANCEL in onStartCommand. The worker checks it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * broadcastError and the NOT_LOADED broadcast send this value, so each path sets the status
     * before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recently loaded or expanded playlist
     */
    private static Playlist currentPlaylist;

    /**
     * currentPlaylist is static, so it outlives the service instance that set it. A successful
     * load or expansion sets it, and ACTION_EXPAND and ACTION_SAVE read it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Shoutcastradio_1628593601_86fc9d15be_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Shoutcastradio_1628593601_86fc9d15be_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Local broadcasts reach only receivers in this
        // app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Interrupt and cancel the playlist loader/saver
        if (status != PlaylistStatus.SAVING) {

            // The loader is left running while SAVING so a save in progress can finish. Otherwise
            // it is marked cancelled by setting its state directly.
            if (playlistLoader != null) {

                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Interrupt and cancel the playlist expander
        if (playlistExpander != null) {

            // Only a pending or running expander is cancelled.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails before loadPlaylist or any loader is involved.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    boolean isPlaylistLoaded = (playlist != null);

                    // The cancel can come from the service flag or from either worker being marked
                    // cancelled. It is checked after the load, so a cancel during the load wins
                    // over a loaded playlist.
                    boolean isCancelled = cancelled || (
                          ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled()));

                    if (isCancelled) {

                        // Handle cancelled operation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else if (isPlaylistLoaded) {

                        // Playlist's loaded, broadcast it
                        if (playlist != null) {

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }

                    else {
                        // Failed to load playlist
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why no playlist came back, for example STALE,
                        // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load must have succeeded
                // earlier in the process. Otherwise the outer else reports ERROR_EXPANDING with no
                // ids.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {

                    String playlistId = playlist.id;
                    // The four resource ids name string arrays that are passed to addTracks in
                    // this order.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with a null filename and the flag true, the test passes, and
                    // savePlaylist then rejects the null name with ERROR_SAVING. An empty filename
                    // turns saving off.
                    boolean saveExpandedPlaylist = !"".equals(playlistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;

                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {

                        // Handle cancelled operation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    else if (playlist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // The original's id and name go to the constructor. The builder is
                            // kept in a field so onStartCommand can cancel it during the build.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (playlistExpander != null) {

                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist's settings to the expander
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;

                                // Expand the playlist
                                expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }

                            else {
                                expandedPlaylist = null;
                            }
                        }

                        else {
                            expandedPlaylist = null;
                        }
                    }

                    else {
                        expandedPlaylist = null;
                    }

                    // Checked after the build, because a cancel can arrive while addTracks or
                    // build is running.
                    boolean isCancelled = (playlistExpander != null) && playlistExpander.isCancelled();

                    if (isCancelled) {

                        // Handle cancelled operation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    else if (expandedPlaylist != null) {

                        // Playlist's expanded OK, broadcast it
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which becomes current just
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist, if requested
                        if (saveExpandedPlaylist) {
                            // savePlaylist moves the status to SAVING and then to SAVED or
                            // ERROR_SAVING, so the persisted EXPANDED is overwritten.
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    }

                    else {
                        // Failed to expand playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here. savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, for broadcastError. The persisted copy lets readStatus work
        // from other contexts.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread. Its boolean result is ignored.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcast confirmation of a saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast an error with the current status
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included, while filename and playlist id are added only when
        // non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // onStartCommand runs on the main thread even while the worker is busy, so these
                // flags take effect at once instead of waiting behind the queued intents.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf asks the system to stop the service, and onDestroy then repeats the
                // cancellation for any worker still pending or running.
                stopSelf();
            }
        }

        // The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
