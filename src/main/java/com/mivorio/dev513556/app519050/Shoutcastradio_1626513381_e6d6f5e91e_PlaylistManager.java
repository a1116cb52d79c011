/*
 * Runs playlist jobs on an IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file. onHandleIntent picks the job by intent action, and each outcome goes out as a local
 * broadcast carrying the file name, the playlist id or the status name. Every status change goes
 * through setStatus, which keeps it in a field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from elsewhere. A cancel intent is
 * handled in onStartCommand on the main thread, setting volatile flags that the busy worker
 * checks.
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
 * Jobs arrive as intents, and IntentService queues them and handles one at a time, so LOAD, EXPAND
 * and SAVE never run side by side within one service.
 */
public class Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager extends IntentService {
    // Actions
    private final static String LOAD_PLAYLIST = Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix() + "action.LOAD";
    private final static String SAVE_PLAYLIST = Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix() + "action.SAVE";
    private final static String EXPAND_PLAYLIST = Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private final static String CANCEL_LOADING = Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix() + "action.CANCEL";

    // Extras
    private final static String FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    private final static String MAX_AGE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String FILES_RES ="com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    public final static String TITLES_RES ="com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    public final static String DESCRIPTIONS_RES ="com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String TRACK_TYPES_RES ="com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    private final static String STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";

    // Broadcasts
    private final static String PLAYLIST_LOADED = Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED = Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_SAVED = Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String ERROR = Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    private final static String PLAYLIST_EXPANDED = Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Playlist info
    private static Playlist lastPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * other components see the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Load a playlist
    private volatile Playlist.PlaylistLoader loader;

    // Expand a playlist
    private volatile Playlist.PlaylistBuilder expander;

    // Are we being cancelled
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager() {
        super("Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; without this extra,
     * onHandleIntent would default to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST, null, context, Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or has an error. A
     * cancelled header leaves the status at whatever the caller set; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            PlaylistStatus errStatus;

            try {
                // Taken before load so the time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAge 86400000 and a timestamp saved an hour before gives age
                    // 3600000, so the playlist is FRESH; a timestamp later than now gives a
                    // negative age and counts as STALE whenever maxAge is positive.
                    long age = now - loader.timestamp;
                    // A maximum age of zero or less accepts a playlist of any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }  else setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // Falling through means no exception was thrown. The status was already set above,
                // or left unchanged on cancel.
                return result;
            } catch (FileNotFoundException ex) {
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only after an exception; result is still null, so the caller finds no
            // playlist and reads the reason from status.
            setStatus(errStatus);
        }

        return result;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any context without a running
     * service, and gives UNKNOWN when nothing has been written yet; Enum.valueOf throws on a
     * stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name as saveStatusPref uses: the action prefix without its trailing dot.
        SharedPreferences sp = context.getSharedPreferences(Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix().substring(0, Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains("STATUS")))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty file name, or no playlist, fails without touching any file and sends
        // ERROR_SAVING in the error broadcast.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader to reuse its save routine; keeping it in the
            // loader field lets onDestroy see it, where the SAVING status keeps it from being
            // cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change must pass here so the field and the persisted copy agree; broadcastError
     * reads the field, so this call has to come first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus pref) {
        SharedPreferences pl = getSharedPreferences(Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix().substring(0, Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (pl != null) {
            SharedPreferences.Editor editor = pl.edit();
            if (editor != null) {
                editor.putString(key, pref.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which tells receivers which job failed and
        // how.
        intent.putExtra(STATUS, status.name());
        if (filename != null) intent.putExtra(FILENAME, filename);
        if (playlistId != null) intent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return lastPlaylist; }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving too, since an expand
        // can end with savePlaylist.
        return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any job runs, as every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING so a save in progress is not marked cancelled; only a loader or
        // expander still running or pending is cancelled.
        if ((status != PlaylistStatus.SAVING) && ((loader != null) && ((loader.isRunning() || loader.isPending()))))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && ((expander.isRunning() || expander.isPending())))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Status becomes LOADING at once, so isLoading is true for the whole read, including
            // the file-name check.
            if (LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // A missing max-age extra means one day; createLoadIntent passes 0 for no limit.
                long maxAge = intent.getLongExtra(MAX_AGE, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAge);
                    // Any cancel flag wins over the result, even when a playlist was read, and is
                    // reported as CANCELLED_LOADING through an error broadcast.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent playListIntent = new Intent();
                            playListIntent.setAction(PLAYLIST_LOADED);
                            playListIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the input for later expand and save
                            // jobs.
                            lastPlaylist = playlist;
                            playListIntent.putExtra(FILENAME, filename);
                            playListIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playListIntent);
                        } else {
                            Intent playListIntent = new Intent();
                            playListIntent.setAction(PLAYLIST_NOT_LOADED);
                            playListIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, telling
                            // receivers why nothing was loaded.
                            playListIntent.putExtra(STATUS, status.name());
                            playListIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(playListIntent);
                        }
                    }
                }
            } else if (EXPAND_PLAYLIST.equals(action)) {
                // EXPAND works on lastPlaylist; with none present it fails at once with
                // ERROR_EXPANDING and no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Callers must supply all four array ids; the default 0 is not a valid
                    // resource id.
                    int filesRes = intent.getIntExtra(FILES_RES, 0);
                    int titlesRes = intent.getIntExtra(TITLES_RES, 0);
                    int descriptionsRes = intent.getIntExtra(DESCRIPTIONS_RES, 0);
                    int trackTypesRes = intent.getIntExtra(TRACK_TYPES_RES, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null file name passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING after the expansion has been broadcast.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if ((playlist != null) && (res != null)) {
                            if ((expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name)) != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                // The new builder keeps the playlist's id, name, author, link,
                                // description and image URL and adds the tracks from the four
                                // arrays.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                            }

                        }
                    }

                    // A cancel that reached the builder during addTracks or build yields
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before receivers hear
                        // PLAYLIST_EXPANDED, and the save, when asked for, comes last.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedPlaylistIntent = new Intent();
                            expandedPlaylistIntent.setAction(PLAYLIST_EXPANDED);
                            expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            expandedPlaylistIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedPlaylistIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST.equals(action)) {
                // Writes lastPlaylist, so the file holds whichever playlist was loaded, expanded
                // or set through setCurrentPlaylist most recently.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(FILENAME));
            } else if (CANCEL_LOADING.equals(action))
                    ;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so cancellation takes effect here
        // rather than when the queued cancel intent is handled.
        if ((intent != null) && (CANCEL_LOADING.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, so it reaches onHandleIntent, where its branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
