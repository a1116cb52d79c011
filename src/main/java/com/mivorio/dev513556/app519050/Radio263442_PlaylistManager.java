/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on a
 * worker thread, and reports each outcome as a local broadcast. Each job moves a PlaylistStatus
 * through setStatus, which also writes it to SharedPreferences, so the static
 * isLoadingOrExpanding-style checks can read it from any Context. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later EXPAND and SAVE intents use as their input. A
 * CANCEL intent is caught in onStartCommand, before it is queued, so it can mark the running
 * loader or expander as cancelled while a job is still in progress.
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

public class Radio263442_PlaylistManager extends IntentService {
    /**
     * Every action, broadcast and the preferences file share this prefix, so receivers can
     * register for the whole family via getActionPrefix.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";


    private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Radio263442.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Holds the loader for both loads and saves; savePlaylist and loadPlaylist each replace it,
     * and onStartCommand and onDestroy read it from other threads, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so the playlist outlives this service instance, which an IntentService stops once
     * its queue is empty; AudioService and later intents see it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status; the copy persisted by saveStatus is what the static query
     * methods read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and checked by the load and expand branches after or before
     * their work.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    public Radio263442_PlaylistManager() {
        super("Radio263442_PlaylistManager");
    }

    /**
     * Puts 0 as the max age so loadPlaylist skips its staleness test; an intent without that extra
     * gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio263442_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't check maxAge
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not mark a save in
        // progress as cancelled; a pending or running load is cancelled.
        if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander!=null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel intent for the current load/expand operation being performed - returns immediately
        if (intent!=null) {
            // onStartCommand runs on the main thread before the intent reaches the worker queue,
            // so this branch can reach a job that onHandleIntent is still running; without it the
            // cancel would wait behind that job.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Set both cancelled flag and loader state
                cancelled = true;
                if (loader!=null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Still hands the intent to the IntentService queue, where onHandleIntent ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours, used only when the caller sent no max-age extra.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // An empty or missing name fails at once with ERROR_LOADING and an error broadcast
            // that carries no file name.
            if (fileName==null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Cancellation is checked after the load returns, so a cancelled load reports
            // CANCELLED_LOADING even if a playlist was read.
            if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // A null playlist covers NOT_FOUND, STALE and ERROR_LOADING alike; receivers tell them
            // apart by the status extra in the not-loaded broadcast.
            if (playlist!=null) {
                broadcastPlaylistLoaded(fileName, playlist);
            } else {
                broadcastPlaylistNotLoaded(fileName);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion only works on a playlist already loaded or set; with none there is nothing
            // to rebuild and the branch reports ERROR_EXPANDING.
            final Playlist playlistToBeExpanded = currentPlaylist;
            if (playlistToBeExpanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist newPlaylist = null;
            final String playlistId = playlistToBeExpanded.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name turns saving off; a null name leaves it on, and savePlaylist then
            // reports ERROR_SAVING for that null name.
            final boolean saveAfterExpanding = !"".equals(fileName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived before the expander was built stops here, before the resource
            // arrays are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToBeExpanded.id);
                return;
            } else if (playlistToBeExpanded != null) {
                final Resources resources = getResources();
                if (resources!=null) {
                    expander = new Playlist.PlaylistBuilder(playlistToBeExpanded.id, playlistToBeExpanded.name);
                    if (expander!=null) {
                        // The four arrays are handed together to addTracks; each resource id
                        // defaults to 0 when its extra is missing.
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] types = resources.getStringArray(typesResId);
                        // Copies the source playlist's metadata so only the track list differs in
                        // the rebuilt playlist.
                        expander.link = playlistToBeExpanded.link;
                        expander.description = playlistToBeExpanded.description;
                        expander.imageUrl = playlistToBeExpanded.imageUrl;
                        expander.author = playlistToBeExpanded.author;
                        newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }
            // A cancel during addTracks or build is seen here through the expander, even if build
            // returned a playlist.
            if (expander!=null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist!=null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. broadcastPlaylistExpanded then
                // replaces currentPlaylist with the new one.
                AudioService.onPlaylistExpanded(newPlaylist);
                broadcastPlaylistExpanded(newPlaylist);
                // Saves the new playlist only after it has been broadcast and made current.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current at the moment this intent is handled, which may
            // be null; savePlaylist then reports ERROR_SAVING.
            savePlaylist(playlist, fileName);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Reads the last status written by setStatus, falling back to UNKNOWN if none has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs!=null) {
            if (prefs.contains(PREF_STATUS)) {
                savedStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return savedStatus;
    }

    /**
     * Returns the prefix of the actions that will be broadcast in the background. These can be
     * used to register receivers.
     * @return The prefix for the broadcast actions associated with this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field and the stored copy together, so in-process and cross-Context readers
     * agree once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Carries the status name so receivers learn which operation failed and how; file name and
     * playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName !=null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId !=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the new playlist current before sending, so a receiver that calls getCurrentPlaylist
     * gets the expanded one.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist!=null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist!=null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, currentPlaylist is set before the broadcast so receivers find it
            // already in place.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Writes the playlist through a new loader and reports SAVED or ERROR_SAVING; a null or empty
     * name or a null playlist fails without touching the file.
     */
    private void savePlaylist(Playlist playlistToSave, String fileNameToSave) {
        // Sanity check
        if (playlistToSave==null || fileNameToSave==null || "".equals(fileNameToSave)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileNameToSave, null);
            return;
        }

        // Save playlist
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader here is why onDestroy checks for SAVING before cancelling it.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader!=null) {
            try {
                loader.save(this, fileNameToSave);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileNameToSave);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileNameToSave, null);
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded, was not cancelled and is fresh; every
     * other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader!=null) {
            try {
                // Taken before load so the load time does not count toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAge = now - loader.timestamp;
                    // A max age of 0 disables the test; otherwise a timestamp in the future or
                    // older than maxAge is STALE. With maxAge 86400000 and an age of 90000000, the
                    // playlist is not returned.
                    if (maxAge>0 && (playlistAge<0 || playlistAge>maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Save manager status
     * @param keyName The name to use for the saved status so we can read and write several statuses
     * @param status The status to be saved.
     */
    private void saveStatus(String keyName, PlaylistStatus status) {
        // Uses the same preferences file and key that readStatus queries.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs!=null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(keyName, status.name());
                // commit writes synchronously on the worker thread before the job continues.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any Context even when this service is not
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = readStatus(context);
        isExpanding = status == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    /**
     * True while a load or expansion is under way, including one that stopped without reaching a
     * later status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        isLoadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return isLoadingOrExpanding;
    }

    /**
     * SAVING and EXPANDING are the two statuses grouped here; loading is not included.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        isSavingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return isSavingOrExpanding;
    }

}
