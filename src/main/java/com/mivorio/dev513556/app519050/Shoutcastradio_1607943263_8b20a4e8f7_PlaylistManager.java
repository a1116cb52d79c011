/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts and persisting a status name in shared preferences. onHandleIntent
 * dispatches on the intent action. A load runs loadPlaylist and then updatePlaylist. An expand
 * rebuilds the static current playlist with tracks from four string-array resources and may chain
 * into savePlaylist. A save writes the current playlist. A cancel is acted on in onStartCommand,
 * on the calling thread, by raising the volatile cancelled flag and cancelling the active loader
 * or builder; readStatus and the is* helpers let other components query the persisted status.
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

public class Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager extends IntentService {
    /**
     * Serves both as the shared preferences file name used by saveStatus and readStatus and as the
     * base of getNamePrefix.
     */
    public static final String PACKAGE_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager";

    static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.action.LOAD";
    static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds for a load; a value of 0 or less turns off the
     * staleness check, and a load intent without this extra uses 24 hours.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.action.SAVE";

    /**
     * The expand action will expand the currently loaded playlist and optionally save to a file. If
     * the expand is cancelled in mid-expansion, then partial results will not be saved.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Used to notify that a playlist has been saved
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Preferences key under which setStatus stores the enum name of the latest status.
     */
    public static final String STATUS = "STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";

    /**
     * These four resource ids name the string arrays that an expand reads; a missing extra reads
     * as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after an expand also requires the filename extra not to be empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance; updatePlaylist and setCurrentPlaylist
     * replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the persisted status, included in every error and not-loaded broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    // volatile so that the service can be stopped while it is running
    private volatile boolean cancelled = false;

    /**
     * Creates an IntentService.
     */
    public Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager() {
        super("Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager");
    }

    public static String getNamePrefix() {
        // For example, this returns PACKAGE_PREFIX followed by a single dot.
        return PACKAGE_PREFIX + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast helper depends on it.
        this.broadcastManager = LocalBroadcastManager
                .getInstance(Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {

        // ensure update is not interrupted
        if (status != PlaylistStatus.SAVING) {

            // cancel open streams
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // cancel build
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    static Intent buildLoadIntent(Context c, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, c,
                Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a stored playlist of any age, unlike the 24-hour default used
        // when the extra is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    @Override
    protected void onHandleIntent(Intent i) {

        if (i != null) {
            String action = i.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = i.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int before being widened
                // to long.
                long maxAgeMilliSecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours

                // A null or empty filename is reported as ERROR_LOADING without touching the
                // loader; a null filename is left out of the error broadcast.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Checked after load returns, so a cancel wins even when a playlist was
                    // loaded. That playlist then does not replace the current one. A builder
                    // cancelled by an earlier expand on this instance also counts.
                    if (cancelled
                            || ((loader != null && loader.isCancelled()) || (builder != null && builder
                            .isCancelled()))) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist != null) {
                        updatePlaylist(loadedPlaylist, filename);
                    } else {

                        // Reached when loadPlaylist returned null without a cancel; the status
                        // then carries the reason set there, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedBroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {

                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;

                    int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = i.getStringExtra(EXTRA_FILENAME);
                    // With the flag set and a null filename this is true, and savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename)
                            && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // User cancelled expansion
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else {

                        // do expansion
                        if (playlist != null) {

                            Resources resources = getResources();

                            if (resources != null) {

                                // Only the id and name go into the constructor; link, description,
                                // author and image URL are copied below, so only the tracks come
                                // from the resource arrays.
                                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(
                                        playlist.id, playlist.name);

                                if (pb != null) {
                                    this.builder = pb;
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    this.builder.link = playlist.link;
                                    this.builder.description = playlist.description;
                                    this.builder.author = playlist.author;
                                    this.builder.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = this.builder.addTracks(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }

                    // Tested before the result so that a cancel arriving during addTracks or build
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {

                        // Status becomes EXPANDED and the audio service is told before the current
                        // playlist is replaced and the expanded (not loaded) broadcast goes out.
                        // An optional save then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        updatePlaylist(expandedPlaylist, filename, false);

                        // issue request to save the playlist
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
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
                String filename = i.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as soon as the cancel intent arrives, so it can stop work that
        // onHandleIntent is doing on the worker thread instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class resets the flag to false, so after a cancel, any load or
            // expand handled by this same instance reports a cancellation.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException. A cancel
     * leaves the status at LOADING; a failure without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // A fresh loader per call replaces any earlier one, so a cancel always targets the load in
        // progress.
        this.loader = new Playlist.PlaylistLoader();

        Playlist result = null;

        if (loader != null) {

            try {

                // Age is measured from before the load started. For example, a timestamp 30
                // minutes earlier gives 1,800,000 ms, which a 24-hour limit accepts; a timestamp
                // in the future gives a negative age, which counts as stale.
                long started = System.currentTimeMillis();

                loader.load(Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.this,
                        filename);

                // Result stays null if loading was cancelled or failed
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = started - loader.timestamp;

                    // A max age of 0 or less accepts a playlist of any age
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    // FRESH is recorded and the audio service notified here, before onHandleIntent
                    // checks for cancellation, which can still overwrite the status afterwards.
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // This catch must precede the IOException catch, since FileNotFoundException is a
                // subclass; otherwise NOT_FOUND could never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return result;
    }

    private void updatePlaylist(Playlist playlist, String filename) {
        updatePlaylist(playlist, filename, true);
    }

    /**
     * Replaces the current playlist before sending, so a receiver that calls getCurrentPlaylist
     * sees the new one. A loaded broadcast carries filename and id, an expanded broadcast only the
     * id, and a null playlist sends nothing.
     */
    private void updatePlaylist(Playlist playlist, String filename, boolean broadcastLoaded) {

        if (playlist != null) {

            if (broadcastLoaded) {

                Intent loadedBroadcast = new Intent();
                loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.currentPlaylist = playlist;
                loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedBroadcast);

            } else {

                Intent expandedBroadcast = new Intent();
                expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.currentPlaylist = playlist;
                expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(expandedBroadcast);
            }
        }
    }

    /**
     * The loader field now wraps the playlist being written, which is what onDestroy relies on
     * while the status is SAVING. Success returns early; a null playlist, a null or empty filename
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {

                loader.save(Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.this,
                        filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
                // no need to broadcast here because we broadcast below
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus s) {
        // The memory field and the preferences value are written together, so readStatus in
        // another component sees each change once this returns.
        this.status = s;
        saveStatus(STATUS, s);
    }

    private void broadcastSaved(String filename) {
        Intent savedBroadcast = new Intent();
        savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedBroadcast);
    }

    private void saveStatus(String name, PlaylistStatus s) {

        SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null) {

            // Write status
            SharedPreferences.Editor pe = prefs.edit();

            if (pe != null) {
                pe.putString(name, s.name());
                // commit writes synchronously, which is acceptable here because setStatus runs on
                // the worker thread.
                pe.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper c) {

        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void broadcastError(String filename, String playlistId) {

        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled; filename and
        // playlist id are added only when non-null.
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Sets the playlist that later expand and save intents work on, without sending any
        // broadcast.
        Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        // Reads the persisted status, so the answer reflects the last recorded step even after the
        // service has stopped; a process killed mid-expansion leaves EXPANDING stored.
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
}
