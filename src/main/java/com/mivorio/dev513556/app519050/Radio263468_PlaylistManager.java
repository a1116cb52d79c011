/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: loading a
 * saved playlist file, expanding the current playlist with tracks read from string-array
 * resources, and saving it. Progress is recorded through setStatus, which keeps a volatile field
 * and a SharedPreferences entry in step, so the static readStatus helpers can report the state to
 * other components. The result is held in the static currentPlaylist and announced with
 * LocalBroadcastManager intents that carry the status, filename and playlist id. A cancel intent
 * is acted on in onStartCommand on the main thread, by flagging the running loader or expander,
 * because onHandleIntent would only reach it after the current job had finished.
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

public class Radio263468_PlaylistManager extends IntentService {

    /**
     * Request actions handled in onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD_BASE = "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_BASE = "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_BASE = "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_BASE = "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through the local broadcast manager, each with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED_BASE = "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_BASE = "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_BASE = "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR_BASE = "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED_BASE = "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys used both in request intents and in result broadcasts; FILENAME, STATUS and
     * PLAYLIST_ID appear in broadcasts.
     */
    private static final String EXTRA_STATUS_BASE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME_BASE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS_BASE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID_BASE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID_BASE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID_BASE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID_BASE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID_BASE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_BASE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic
     * before widening to long. Used only when a load intent has no max-age extra; createLoadIntent
     * always supplies 0, which disables the check.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;

    // preference
    private static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Shared start of the ACTION_ and BROADCAST_ names; the EXTRA_ keys use a prefix without
     * Radio263468 and do not begin with this string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.";
    }

    /**
     * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
     * volatile; the error and not-loaded broadcasts copy its name into the status extra, so it
     * must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is reachable from the static getters;
     * the expand and save actions work on whatever it holds.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand paths.
     */
    private volatile boolean cancelled;

    /**
     * The current loader and expander are kept in volatile fields, written on the worker and read
     * on the main thread, so onStartCommand and onDestroy can cancel the job in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Radio263468_PlaylistManager() {
        super("Radio263468_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no limit, so a file
     * of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent OUTPUT = new Intent(ACTION_LOAD_BASE, null, context, Radio263468_PlaylistManager.class);
        OUTPUT.putExtra(EXTRA_FILENAME_BASE, filename);
        OUTPUT.putExtra(EXTRA_MAX_AGE_MILLISECS_BASE, 0L);
        return OUTPUT;
    }

    /**
     * Returns null on cancel, open failure, stale file, missing file or I/O error. Only a cancel
     * leaves the caller's LOADING; an open failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist OUTPUT = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return OUTPUT;
        }

        try {
            // Taken before the load, so the age compares the file's timestamp with the moment
            // loading began.
            long now = System.currentTimeMillis();

            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return OUTPUT;
            }

            // a max age of zero or less means no limit
            long age = now - loader.timestamp;
            // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
            // exceeds maxAge and the result is STALE; a timestamp after now gives a negative age,
            // also STALE.
            if (maxAge > 0  && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return OUTPUT;
            }

            // all good, lets load the entire playlist
            OUTPUT = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent stores the playlist in currentPlaylist
            // and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(OUTPUT);

        } catch (FileNotFoundException ex) {
            // A missing file is recorded as NOT_FOUND rather than ERROR_LOADING, so the not-loaded
            // broadcast lets receivers tell the two apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return OUTPUT;
    }

    /**
     * Reads the status last persisted by setStatus in any instance, so it is still meaningful
     * after the service has stopped; without a stored entry it returns UNKNOWN. A stored string
     * that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus OUTPUT = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
            OUTPUT = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return OUTPUT;
    }

    /**
     * Replaces the playlist that the expand and save actions act on, without going through the
     * service.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. The do/while(false) lets each
     * failed check break to the shared error tail: a null or empty filename, a null playlist, or
     * an IOException from save ends with ERROR_SAVING and an error broadcast, while success sets
     * SAVED, broadcasts PLAYLIST_SAVED and returns before that tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        do {

            // check filename and playlist
            if (filename == null || filename.equals("") || playlist == null) {
                break;
            }

            // check and create loader
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            // save playlist
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } while (false);

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Field first, then preferences, so broadcastError reports the same value that readStatus
        // will return.
        status = newStatus;
        saveStatus(PREF_PLAYLIST_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED_BASE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_BASE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new value is stored, and visible to readStatus, by the
     * time setStatus returns.
     */
    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
            edit.putString(name, value.name());
            edit.commit();
        }
    }

    /**
     * Reports a failure with the current status name as the status extra; filename and playlist id
     * are added only when non-null, so receivers must cope with either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_BASE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS_BASE, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME_BASE, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID_BASE, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers consult the persisted status rather than the field, so any component holding a
     * ContextWrapper can call them while no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast in this class is sent
        // through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {

        // The loader is marked CANCELLED on destroy only when the status is not SAVING, because
        // during a save the loader field holds the saving loader; a pending or running expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        final String PARAM_FILENAME = EXTRA_FILENAME_BASE;
        final String PARAM_MAX_AGE_MILLISECS = EXTRA_MAX_AGE_MILLISECS_BASE;

        if (ACTION_LOAD_BASE.equals(action)) {
            String filename;
            long maxAge;
            Playlist playlist;

            // LOADING is persisted before the parameters are checked, so isLoadingOrExpanding is
            // true for the whole request, including the invalid-filename case until ERROR_LOADING
            // replaces it.
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(PARAM_FILENAME);
            // Falls back to DEFAULT_PLAYLIST_MAX_AGE only when the extra is absent; the 0 from
            // createLoadIntent disables the age limit.
            maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);

            // check params
            if (filename == null || filename.equals("")) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // load playlist
            playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING through the error broadcast instead of the not-loaded broadcast; a
            // cancel leaves loadPlaylist's status at LOADING until this line.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status extra is STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                // broadcast not loaded
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED_BASE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS_BASE, status.name());
                broadcast.putExtra(PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            // broadcast loaded playlist
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED_BASE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so a receiver that calls getCurrentPlaylist
                // gets this playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME_BASE, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID_BASE, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND_BASE.equals(action)) {
            Playlist input;
            Playlist output = null;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            int normalMagmaArray;
            int titlesArrayResId;
            int descriptionArrayResId;
            int trackTypeArrayResId;
            boolean saveAfterExpanding;
            String filename;
            String playlistId;

            // Expansion works on currentPlaylist, which a prior load or setCurrentPlaylist must
            // have filled, and reads four string-array resource ids, a filename and a save flag
            // from the intent.
            setStatus(PlaylistStatus.EXPANDING);

            // check input
            input = getCurrentPlaylist();
            if (input == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = input.id;

            // load params
            normalMagmaArray = intent.getIntExtra(EXTRA_FILES_RES_ID_BASE, 0);
            titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_BASE, 0);
            descriptionArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_BASE, 0);
            trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_BASE, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME_BASE);
            // True only when the flag is set and the filename is not the empty string; example:
            // filename "" with the flag true gives false. A null filename still passes this check,
            // and savePlaylist then reports ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_BASE, false);

            // expand playlist
            do {

                // check cancelled
                if (cancelled) {
                    // A cancel flagged before expansion starts is reported with the input's id and
                    // no expander is created.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, input.id);
                    return;
                }

                // check input
                if (input == null) {
                    // Each break leaves output null, which leads to ERROR_EXPANDING after the
                    // loop.
                    break;
                }

                // get resources
                Resources res = getResources();
                if (res == null) {
                    break;
                }

                // check and create expander
                expander = new Playlist.PlaylistBuilder(input.id, input.name);
                if (expander == null) {
                    break;
                }

                // load files and titles to expand
                files = res.getStringArray(normalMagmaArray);
                titles = res.getStringArray(titlesArrayResId);
                descriptions = res.getStringArray(descriptionArrayResId);
                trackTypes = res.getStringArray(trackTypeArrayResId);

                // expand playlist
                expander.description = input.description;
                expander.imageUrl = input.imageUrl;
                expander.author = input.author;
                expander.link = input.link;
                // The builder was created from id and name only, so description, image URL, author
                // and link are copied from the input above before the tracks are added and the
                // playlist is built.
                output = expander.addTracks(files, titles, descriptions, trackTypes).build();

            } while (false);

            // check cancelled
            if (expander != null && expander.isCancelled()) {
                // A cancel that reached the expander while it was adding tracks or building is
                // reported here, as CANCELLED_EXPANDING rather than as an expansion error.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // broadcast result
            if (output != null) {
                // Order matters: EXPANDED is persisted and AudioService told first, then
                // currentPlaylist is replaced and PLAYLIST_EXPANDED sent, and only then does the
                // optional save run, moving the status on to SAVING and then SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(output);

                // store current playlist and broadcast
                if (output != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED_BASE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = output;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID_BASE, output.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // save playlist
                if (output != null && saveAfterExpanding) {
                    savePlaylist(output, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE_BASE.equals(action)) {
            Playlist playlist;
            String filename;

            // savePlaylist sets SAVING again itself; the save writes whatever currentPlaylist
            // holds, and a null playlist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            // load params
            playlist = getCurrentPlaylist();
            filename = intent.getStringExtra(PARAM_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL_BASE.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * takes effect while onHandleIntent is still busy with an earlier job. The flags set here are
     * read by the load and expand paths, and stopSelf asks the service to stop, which leads to
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // tidyup if we are supposed to cancel
        if (intent != null) {

            if (ACTION_CANCEL_BASE.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
