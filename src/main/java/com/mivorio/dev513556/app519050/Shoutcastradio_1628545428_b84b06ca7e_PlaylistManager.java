/*
 * Runs playlist load, save, expand and cancel requests one at a time on the IntentService worker
 * thread. It reports each outcome through local broadcasts and through a status name committed to
 * private shared preferences, which readStatus and the is* helpers poll. The intent's action picks
 * the branch in onHandleIntent: load reads a file through Playlist.PlaylistLoader, expand rebuilds
 * the current playlist from four string-array resources through Playlist.PlaylistBuilder, and save
 * writes the current playlist. The static currentPlaylist is shared across the process; a
 * successful load or expand replaces it, and save reads it. Cancel is acted on in onStartCommand
 * on the main thread, so it can reach a loader or builder that onHandleIntent is still using.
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

public class Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager extends IntentService {

    /**
     * Process-wide playlist that SAVE writes and EXPAND starts from; it is replaced after a
     * successful, uncancelled load or expand and can also be set from outside through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy mark it cancelled on the main thread while the
     * worker thread uses it; each load and each save puts a new loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder of the latest expand and keeps it after that expand ends, so a later LOAD
     * also checks whether this builder was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never reset in this class, so once set, later loads and
     * expands handled by the same service instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Actions that select the branch in onHandleIntent; each one begins with the string that
     * getActionPrefix returns.
     */
    static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
     * getActionPrefix's string.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * each one begins with getActionPrefix's string.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.ERROR";

    /**
     * The name passed to super names the worker thread that IntentService creates.
     */
    public Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager() {
        super("Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted; an intent without EXTRA_MAX_AGE would instead default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been committed yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Common prefix of every ACTION_ and BROADCAST_ string in this class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every branch of onHandleIntent can
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL set
     * the shared flag, mark the loader CANCELLED and cancel the builder while the worker is still
     * busy. The intent is then still passed to super and queued, and onHandleIntent ignores it
     * there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {
        // An unfinished loader is cancelled unless status is SAVING, so a save in progress is not
        // cut short when the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename is checked, so an empty filename goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, max age defaults to one day: 24 × 60 × 60 × 1000 = 86400000
                // ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // If loading was cancelled, don't broadcast the results.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // The cancelled flag, a cancelled loader, or a cancelled builder left from
                        // an earlier expand each turn the result into an ERROR broadcast with
                        // CANCELLED_LOADING, even when a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent outgoingMessageIntent = new Intent();
                                outgoingMessageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                outgoingMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so
                                // receivers that read getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                outgoingMessageIntent.putExtra(EXTRA_FILENAME, filename);
                                outgoingMessageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(outgoingMessageIntent);
                            }
                        } else {
                            // A null result means loadPlaylist left STALE, NOT_FOUND or
                            // ERROR_LOADING, and this broadcast carries that status.
                            Intent outgoingMessageIntent = new Intent();
                            outgoingMessageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            outgoingMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outgoingMessageIntent.putExtra(EXTRA_STATUS, status.name());
                            outgoingMessageIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(outgoingMessageIntent);
                        }
                    }
                } else {
                    // A null or empty filename fails here without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Playlist to expand.
                Playlist in = currentPlaylist;
                // An expand needs a playlist that was already loaded or set; without one, the
                // error broadcast carries neither a filename nor an id.
                if (in == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept for the error broadcasts that follow the build.
                String inId = in.id;
                // Get resource IDs and save file name.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty filename becomes null and turns off saving after the expand. A missing
                // filename (already null) still reads EXTRA_SAVE_AFTER_EXPANDING, and savePlaylist
                // then fails with ERROR_SAVING.
                if ("".equals(filename)) {
                    filename = null;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A cancel that arrived before the build stops here, before any resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, in.id);
                    return;
                } else {
                    if (in != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before tracks are added, so a
                            // CANCEL on the main thread can reach it mid-build.
                            expander = new Playlist.PlaylistBuilder(in.id, in.name);
                            if (expander != null) {
                                // A missing resource-id extra defaults to 0, and getStringArray
                                // throws Resources.NotFoundException for an id it cannot resolve.
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The new playlist keeps the source's id, name, author, image,
                                // description and link; only the tracks come from the four arrays.
                                expander.author = in.author;
                                expander.imageUrl = in.imageUrl;
                                expander.description = in.description;
                                expander.link = in.link;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel during the build takes precedence over any result, even a fully built
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before any save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent outgoingMessageIntent = new Intent();
                            outgoingMessageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outgoingMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            outgoingMessageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outgoingMessageIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save replaces the loader field and moves status on to SAVED or
                            // ERROR_SAVING, so EXPANDED lasts only until then.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inId);
                    }
                }
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and passes the age check. It leaves status as
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward its age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancel leaves the status at LOADING here; a failure sets ERROR_LOADING.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = timeNow - loader.timestamp;
                // Example: with maxAge 86400000 and a file stamped 25 hours ago, age is 90000000,
                // which exceeds maxAge, so the result is STALE and null. A future timestamp gives
                // a negative age and is also stale, and a maxAge of 0 or less skips the check.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader stored in the shared field. Setting SAVING first is what
     * keeps onDestroy from cancelling that loader mid-write.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty filename fails at once; the error broadcast includes
        // the filename only when it is not null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Notify the client when the action is complete.
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent outgoingMessageIntent = new Intent();
        outgoingMessageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        outgoingMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingMessageIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(outgoingMessageIntent);
    }

    /**
     * Every failure and every cancel uses this one action, so receivers tell the cases apart by
     * EXTRA_STATUS, which setStatus must have set beforehand.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent outgoingMessageIntent = new Intent();
        outgoingMessageIntent.setAction(BROADCAST_ERROR);
        outgoingMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingMessageIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            outgoingMessageIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            outgoingMessageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(outgoingMessageIntent);
    }

    /**
     * Keeps the field and the preference in step: the field feeds this service's broadcasts, and
     * the preference feeds readStatus for other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit returns only after the write completes, so readStatus sees the new value by
            // the time the broadcast that follows is sent.
            editor.commit();
        }
    }
}
