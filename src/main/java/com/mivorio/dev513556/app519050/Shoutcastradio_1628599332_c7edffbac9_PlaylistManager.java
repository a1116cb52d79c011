/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both
 * to a volatile field and, through putStatus, to shared preferences under the key STATUS. The
 * static query methods read that stored value from any ContextWrapper without talking to the
 * service. A playlist is shared through the static currentPlaylist: LOAD and EXPAND replace it,
 * and EXPAND and SAVE read it. CANCEL is caught in onStartCommand on the main thread, which flags
 * the running loader or expander and stops the service.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Shoutcastradio_1628599332_c7edffbac9_PlaylistManager extends IntentService {
    /**
     * Name of the shared preferences file that holds the STATUS entry; getPrefix returns it with a
     * trailing dot.
     */
    private static final String prefsName =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager";

    /**
     * Action strings that onHandleIntent routes on; CANCEL is also matched in onStartCommand
     * before the intent is queued.
     */
    private static final String PlaylistManager_ACTION_LOAD =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.action.LOAD";
    private static final String PlaylistManager_ACTION_EXPAND =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.action.EXPAND";
    private static final String PlaylistManager_ACTION_SAVE =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.action.SAVE";
    private static final String PlaylistManager_ACTION_CANCEL =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager; every broadcast built here also
     * carries CATEGORY_DEFAULT.
     */
    private static final String PlaylistManager_BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistManager_BROADCAST_ERROR =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.ERROR";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys; EXPAND reads the four resource id extras, each defaulting to 0 when absent.
     */
    private static final String PlaylistManager_EXTRA_FILENAME =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    private static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PlaylistManager_EXTRA_STATUS =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    private static final String PlaylistManager_EXTRA_PLAYLIST_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PlaylistManager_EXTRA_FILES_RES_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    private static final String PlaylistManager_EXTRA_TITLES_RES_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND overwrite it, EXPAND and
     * SAVE read it, and setCurrentPlaylist lets other code seed it.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the worker thread and read or changed by onStartCommand
     * and onDestroy on the main thread. Nothing here resets cancelled to false, so once set it
     * holds for the rest of this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers use
     * it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Shoutcastradio_1628599332_c7edffbac9_PlaylistManager() {
        super("Shoutcastradio_1628599332_c7edffbac9_PlaylistManager");
    }

    public static String getPrefix() {
        return prefsName + '.';
    }

    /**
     * Creates a service intent that loads the playlist stored in the given file.
     *
     * @param context The context.
     * @param filename The file name for the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PlaylistManager_ACTION_LOAD, null, context,
                Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.class);
        intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
        // The product is 0 ms, and loadPlaylist treats a maximum age of 0 as no limit, so a load
        // started from this intent never reports STALE; the 24-hour default in onHandleIntent
        // applies only when this extra is missing.
        intent.putExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24 * 0);
        return intent;
    }

    /**
     * Loads the playlist with the given file name.
     *
     * @return The playlist, or null if it is stale, missing or could not be read.
     */
    private Playlist loadPlaylist(String filename, long expirationMillis) {
        // Stored in the field so that onStartCommand and onDestroy can mark this load cancelled
        // while it runs.
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus = null;
        Playlist result = null;
        if (loader != null) {
            try {
                // The current time is sampled before the read, so the age is measured from when
                // the request started.
                long currentMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled header read returns null without changing the status set by the
                // caller. A failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Worked case: with expirationMillis 86,400,000 and a file written 90,000,000
                    // ms ago, the age exceeds the limit and the status becomes STALE with a null
                    // result. A timestamp in the future gives a negative age and is also STALE.
                    // With expirationMillis 0 or less the age is ignored.
                    long fileAge = currentMillis - loader.timestamp;
                    if ((expirationMillis > 0)
                            && ((fileAge < 0) || (fileAge > expirationMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // This is the only path that returns a playlist; every other path leaves
                        // result null, and the caller then broadcasts NOT_LOADED or an error.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Applied after the try so that both catch branches and the failed-loader branch share
            // one status write.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no STATUS entry has been written yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")){
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a new loader, which does the writing. A null playlist, a null or empty
     * filename, and an IOException all end in ERROR_SAVING plus an error broadcast. Only a
     * successful save reaches SAVED and the PLAYLIST_SAVED broadcast, then returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a CANCEL arriving now sets this saving loader's
            // state, while onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the persisted copy in step; broadcastError reads the field,
     * so setStatus must be called before it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus in another component sees
     * the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field, which tells receivers which step failed or was
     * cancelled; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status, so they report the last committed value even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy, a running or pending loader is marked cancelled unless a save is under way;
        // any running or pending expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning()
            || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning()
            || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE and broadcasts the result of each.
     */
    @Override protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManager_ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                // The default of 86,400,000 ms (24 hours) applies only when the extra is absent;
                // createLoadIntent always sets it.
                long expirationMillis = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS,
                        ((1000L * 60 * 60) * 24));
                // A null or empty name is rejected before any file access, with ERROR_LOADING and
                // an error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, expirationMillis);
                // A cancel during the load overrides the result: whatever status loadPlaylist set
                // is replaced by CANCELLED_LOADING, and an error is broadcast instead of LOADED or
                // NOT_LOADED.
                if (!cancelled && ((loader == null) || !loader.isCancelled())
                        && ((expander == null) || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current one before the
                            // broadcast is sent, so a receiver calling getCurrentPlaylist gets it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PlaylistManager_ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the current one plus tracks listed in four
                // string-array resources, then makes it the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int titlesResId = 0;
                    int fileNamesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String filename = null;
                    boolean saveAfterExpand = false;
                    Playlist newPlaylist = null;
                    fileNamesResId = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                    // A missing filename extra gives null, which passes this check; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpand = true;
                    }
                    // A CANCEL that arrived before this intent was handled stops expansion before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that a CANCEL or onDestroy can call cancel on
                            // it while tracks are added.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays are read from the resource ids in the intent and
                                // passed to addTracks, together with the metadata copied from the
                                // current playlist.
                                String[] fileNames = resources.getStringArray(fileNamesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after build, so a cancelled expansion is discarded
                    // even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            // Status becomes EXPANDED before the broadcast. A requested save then
                            // follows on this same thread, so the persisted status moves on to
                            // SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID,
                                        newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpand) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                           broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PlaylistManager_ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds when the intent is handled; with no
                // current playlist, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (PlaylistManager_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * The cancel intent still goes to super.onStartCommand, so it is queued as well and reaches
     * the empty CANCEL branch of onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here so the cancelled flag is set as soon as the intent arrives,
        // instead of after the queued intents have been handled.
        if ((intent != null) && PlaylistManager_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Both the loader and the expander are flagged, because either may be running on the
            // worker thread when the cancel arrives.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
