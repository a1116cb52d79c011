/*
 * Loads, expands and saves one playlist at a time on the IntentService worker thread, and
 * announces every outcome as a local broadcast. A LOAD intent reads a file through
 * Playlist.PlaylistLoader, checks how old it is and stores the result in the static
 * currentPlaylist. EXPAND builds a fuller playlist from four string-array resources on top of
 * currentPlaylist, and SAVE writes currentPlaylist, so both depend on an earlier successful load
 * or on setCurrentPlaylist. Each phase is recorded by setStatus, both in a volatile field and in
 * private shared preferences, which other components poll through readStatus and the is helpers.
 * CANCEL arrives on the main thread through onStartCommand and flags the loader and expander that
 * the worker is using.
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

public class Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it only on
     * success, while EXPAND and SAVE read it.
     */
    static private Playlist currentPlaylist;

    static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.";

    /**
     * Name of the shared preferences file where setStatus persists the current status under the
     * key "STATUS".
     */
    public static final String PREF_FILENAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME   = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS   = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID   = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets the one-day default from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Written on the main thread by onStartCommand and read by the worker thread, hence volatile;
     * the only assignment in this class sets it to true, so intents handled later by the same
     * instance also see it.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by both loadPlaylist and savePlaylist, and kept in a field so that onStartCommand
     * and onDestroy can cancel whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The status last passed to setStatus; broadcastError and the not-loaded broadcast copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or,
     * on cancellation, leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        PlaylistStatus errorStatus = null;
        Playlist bundleFile = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of this load against
                // loader.timestamp.
                long timeLoaded = System.currentTimeMillis();

                loader.load(this, filename);

                // When the loader reports cancellation without throwing, no status is set here and
                // null is returned. An error reported without throwing sets ERROR_LOADING.
                boolean loadCancelled = loader.isCancelled();
                boolean loadFailed = loader.hasFailed();
                if (loadCancelled == false && loadFailed == false) {
                    long elapsedSinceDownloaded = timeLoaded - loader.timestamp;

                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms before timeLoaded,
                    // elapsed is 90000000 and the file is STALE; a negative elapsed time
                    // (timestamp later than now) is treated as stale too; maxAgeMillis 0 skips the
                    // check.
                    if (maxAgeMillis > 0 && (elapsedSinceDownloaded < 0 || elapsedSinceDownloaded > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    bundleFile = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(bundleFile);
                } else if (loadFailed) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return bundleFile;
    }

    /**
     * Static, so any component can read the status persisted by setStatus, even after the service
     * has stopped; it returns UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            String key = "STATUS";
            if (prefs.contains(key)) {
                String s = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the last loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        // After EXPAND this holds the expanded playlist; it is null until a load, an expansion or
        // setCurrentPlaylist stores one.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last phase written by any
     * instance of the service rather than the live field.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it has to be created here, before
        // onHandleIntent can run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Checks for a cancel request during loading or expanding. An intent that has been delivered to
     * onHandleIntent can't be cancelled, so a cancel request is received here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_CANCEL.equals(action))) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly lets the running load stop and report
                    // isCancelled, which onHandleIntent checks after loadPlaylist returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued for onHandleIntent, which ignores it because it
        // matches none of the handled actions.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole time this intent is handled.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file more than 86400000 ms (one day) old is reported as
                // STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && ! "".equals(filename)) {
                    // Load the file
                    Playlist bundleFile = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (bundleFile != null) {
                        if (bundleFile != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = bundleFile;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, bundleFile.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND, so
                        // receivers can tell an outdated file from a missing one.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on a playlist already loaded; without one it ends in
                // ERROR_EXPANDING below.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // All four ids must name string-array resources; an id left out defaults to 0,
                    // which is then passed to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING; an empty filename disables saving.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before expansion started ends the intent here, without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (unexpandedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field so that onStartCommand and onDestroy can
                                // cancel it while addTracks is running.
                                expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                                if (expander != null) {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the id, name and metadata of the
                                    // playlist it was built from.
                                    expander.author = unexpandedPlaylist.author;
                                    expander.description = unexpandedPlaylist.description;
                                    expander.imageUrl = unexpandedPlaylist.imageUrl;
                                    expander.link = unexpandedPlaylist.link;
                                    playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation wins over a built playlist, so a cancelled expansion never
                    // replaces currentPlaylist.
                    if ((expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the expanded playlist. currentPlaylist is
                        // replaced with it just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Whatever currentPlaylist holds is written, which is the expanded playlist if
                // EXPAND has already succeeded.
                Playlist unexpandedPlaylist = Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(unexpandedPlaylist, filename);
            }
        }
    }

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Ends in exactly one outcome: SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast; a null playlist or a null or empty filename goes straight to the error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a later cancel targets this save loader, while onDestroy
            // leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the broadcasts in this instance and the preference feeds readStatus
     * elsewhere, so both are updated on every call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * The status is taken from the field, so callers set it first; the filename and playlist id
     * are added only when they are non-null.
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

    @Override
    public void onDestroy() {
        // A load still pending or running is cancelled, but not while the status is SAVING, so a
        // save in progress keeps going.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
