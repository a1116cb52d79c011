/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one at a time on an IntentService worker thread. Each outcome goes out as a local
 * broadcast, and a status is kept both in memory and in shared preferences, so the static helpers
 * can read it from any component. The static currentPlaylist links the jobs: a load or
 * setCurrentPlaylist supplies it, expand reads and replaces it, and save writes it out. A cancel
 * request is caught in onStartCommand on the main thread; it sets the volatile flag and cancels
 * the current loader or builder, and onHandleIntent checks for this after the work returns.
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

public class Shoutcastradio_1628595232_c38802ee29_PlaylistManager extends IntentService {

    /**
     * Every ACTION_ constant below begins with this prefix, which getActionPrefix hands out; the
     * EXTRA_ keys use a different namespace and do not share it.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.";

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL also acts in onStartCommand before
     * it is queued.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    /**
     * Zero or a negative value turns the staleness check in loadPlaylist off; an intent without
     * this extra gets one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file whose STATUS_KEY entry holds the PlaylistStatus enum name.
     */
    private static final String SHARED_PREF_KEY =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Default max age is 24 * 60 * ONE_MINUTE = 86,400,000 ms.
     */
    private static final long ONE_MINUTE = 60 * 1000L;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the saved status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status;

    /**
     * Static so it outlives one service instance: an expand or save started after the service
     * stopped still finds the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Each load or save makes a new loader, and each expand makes a new builder; the cancel paths
     * act only on the latest of each.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The string names the worker thread; UNKNOWN is held in memory only and is not saved until
     * the first setStatus.
     */
    public Shoutcastradio_1628595232_c38802ee29_PlaylistManager() {
        super("Shoutcastradio_1628595232_c38802ee29_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a max age of 0, so a load started with this intent never rejects the file as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Shoutcastradio_1628595232_c38802ee29_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on any failure and leaves the reason in status: ERROR_LOADING, STALE or
     * NOT_FOUND. If the loader was cancelled it returns null and changes no status, and
     * onHandleIntent then spots the cancellation. Example: with maxAge 86,400,000 and a file saved
     * 25 hours ago, age is 90,000,000 and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        PlaylistStatus playlistStatus;

        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader == null)
            return playlist;

        try {

            long now = System.currentTimeMillis();

            fileLoader.load(this, filename);

            if (fileLoader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (fileLoader.isCancelled() || fileLoader.hasFailed())
                return playlist;

            // A negative age means the saved timestamp is later than now; the check below treats
            // that as stale too.
            long age = now - fileLoader.timestamp;

            // A saved playlist older than maxAge (when maxAge is positive) is treated as stale.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = fileLoader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException exception) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
            setStatus(playlistStatus);
        } catch (IOException exception) {
            exception.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(playlistStatus);
        }

        return playlist;
    }

    /**
     * Reads the saved status, not the field, so it works from any context even when no service
     * instance is running. valueOf throws IllegalArgumentException if the saved string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains(STATUS_KEY))
            playlistStatus = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));

        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the base playlist for a later expand or save without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips to ERROR_SAVING plus an error broadcast,
     * and so does an IOException; only success returns early, after SAVED and its broadcast. The
     * loader that wraps p is kept in fileLoader, where onDestroy leaves it alone while status is
     * SAVING.
     */
    private void savePlaylist(Playlist p, String f) {

        if (p != null && f != null && !"".equals(f)) {

            setStatus(PlaylistStatus.SAVING);

            fileLoader = new Playlist.PlaylistLoader(p);

            if (fileLoader == null)
                return;

            try {
                fileLoader.save(this, f);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(f);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(f, null);

    }

    /**
     * Updates memory and preferences together, so readStatus elsewhere sees the new value right
     * after this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_SAVED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);

        if (sharedPref != null) {

            SharedPreferences.Editor spe = sharedPref.edit();

            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously on the worker thread before returning, so the status
                // is stored before any broadcast that follows.
                spe.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when not null; the status extra comes from the
     * field, which each caller sets just before.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the next two helpers read only the saved status, so they reflect the last setStatus
     * of any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so every broadcast in onHandleIntent has a
        // manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left to finish; a pending or running load is marked
        // CANCELLED, and a pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {

            if (fileLoader != null)
                if (fileLoader.isPending() || fileLoader.isRunning())
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The system may pass a null intent when it restarts the service; there is nothing to do
        // then.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // createLoadIntent always passes 0, so this one-day default only applies to intents
            // built without the extra.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * ONE_MINUTE);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

            // Cancellation wins over the result: even a playlist that loaded is dropped and
            // CANCELLED_LOADING is broadcast. A builder left cancelled by an earlier expand also
            // counts here.
            if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {

                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist changes only when the load succeeds; a failed load keeps the
                // previous one.
                currentPlaylist = loadedPlaylist;

                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                broadcastManager.sendBroadcast(loadedIntent);

            } else {

                // The status extra tells receivers why, as set in loadPlaylist, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(notLoadedIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Taken once, so the id and metadata all come from the same playlist even if
            // setCurrentPlaylist runs meanwhile.
            Playlist basePlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;

            if (basePlaylist != null) {

                String basePlaylistId = basePlaylist.id;

                // Each id must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for an id that names none, such as the default 0,
                // and nothing here catches it.
                int samplesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String outputFilename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test, since "".equals(null) is false, and then
                // savePlaylist reports ERROR_SAVING.
                boolean saveAfter = (!"".equals(outputFilename)) && intent.getBooleanExtra
                        (EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {

                    Resources resources = getResources();

                    if (resources != null) {
                        final String[] trackFiles, trackTitles, trackDescriptions, trackTypes;

                        // The builder starts from the base id and name; the other metadata is
                        // copied over, and the four parallel arrays supply the new tracks.
                        expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist
                                .name);

                        if (expander != null) {

                            trackFiles = resources.getStringArray(samplesResourceId);
                            trackTitles = resources.getStringArray(titlesResourceId);
                            trackDescriptions = resources.getStringArray(descriptionsResourceId);
                            trackTypes = resources.getStringArray(typesResourceId);

                            expander.description = basePlaylist.description;
                            expander.author = basePlaylist.author;
                            expander.link = basePlaylist.link;
                            expander.imageUrl = basePlaylist.imageUrl;

                            expandedPlaylist = expander.addTracks(trackFiles, trackTitles,
                                    trackDescriptions, trackTypes).build();
                        }
                    }
                }

                // A builder cancelled from onStartCommand or onDestroy gives CANCELLED_EXPANDING
                // even if build already returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }

                // On success the order is: status EXPANDED, AudioService notified, currentPlaylist
                // replaced, expanded broadcast, then the optional save.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save moves the status on to SAVING, then to SAVED or ERROR_SAVING, with
                    // its own broadcast.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, outputFilename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
            } else {
                // Reached when no load succeeded and setCurrentPlaylist was never called.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) { }
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued, so it can act
     * while the worker is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            // Cancel is handled here, on the main thread, so it can interrupt work running in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                // Marks the loader in whatever phase it is in, saving included, unlike onDestroy.
                if (fileLoader != null)
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Asks the service to stop, which leads to onDestroy; the cancel intent is still
                // passed on to super below.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
