/*
 * Runs playlist work on a background queue: loading a saved playlist from a file, expanding the
 * current playlist with tracks read from string-array resources, and saving it back to a file.
 * Callers send LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent handles the first three one at
 * a time on the worker thread. CANCEL acts at once in onStartCommand by flagging the running
 * loader and expander. Each step records a PlaylistStatus in a field and in private shared
 * preferences, which other components poll through readStatus and the is* helpers. Results go out
 * as local broadcasts, and the current playlist sits in a static field that getLoadedPlaylist also
 * reads.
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

public class Shoutcastradio_1628596567_361f44350b_PlaylistManager extends IntentService 
{
    /**
     * Prefix for every action this service accepts; getActionPrefix exposes it to callers.
     */
    private static final String ACTION_PREFIX = 
        "com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b" + ".PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = 
        "com.mivorio.dev513556.app519050" + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.mivorio.dev513556.app519050" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = 
        "com.mivorio.dev513556.app519050" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
        "com.mivorio.dev513556.app519050" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.mivorio.dev513556.app519050" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.mivorio.dev513556.app519050" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.mivorio.dev513556.app519050" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These two keys are only put on outgoing broadcasts and are never read from incoming intents.
     */
    private static final String EXTRA_PLAYLIST_ID = 
        "com.mivorio.dev513556.app519050" + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = 
        "com.mivorio.dev513556.app519050" + ".PlaylistManager.extra.STATUS";

    /**
     * Broadcasts with these actions go through LocalBroadcastManager, so only receivers registered
     * in this process get them.
     */
    private static final String BROADCAST_PREFIX = 
        "com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b" + ".PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Name of the private preferences file that holds the last status under PREF_STATUS, read back
     * by readStatus.
     */
    private static final String PREFS_FILENAME = 
        "com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b" + ".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Once set by a CANCEL intent, this stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and is shared with getLoadedPlaylist
     * and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Shoutcastradio_1628596567_361f44350b_PlaylistManager() 
    {
        super("Shoutcastradio_1628596567_361f44350b_PlaylistManager");
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        // Set here because onCreate runs before any intent is delivered, and every broadcast below
        // depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() 
    {
        // The loader is left alone while SAVING, because savePlaylist reuses the playlistLoader
        // field for the save.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && 
            (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // an earlier intent is still being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is queued as well; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 hours (86,400,000 ms); createLoadIntent
                // passes 0 instead, which turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result. An expander left over from an earlier
                    // EXPAND intent also counts here.
                    if (cancelled || 
                        (playlistLoader != null && playlistLoader.isCancelled()) || 
                         (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The local loadedPlaylist shadows the static field, so the static
                            // copy only changes through setLoadedPlaylist.
                            setLoadedPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. Receivers read it from EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist. Without one, the EXPAND fails at
                // once with ERROR_EXPANDING and no ids.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String loadedFilename = playlist.id;
                    final Playlist expandedPlaylist;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(filename) && 
                                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                                                        false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The builder is kept in a field so that onStartCommand and onDestroy
                            // can cancel it. It starts from the loaded id and name, and the
                            // metadata below is copied across.
                            playlistExpander = 
                                new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                // Resources.getStringArray throws for an id that names no string
                                // array, so all four resource-id extras must be supplied.
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                expandedPlaylist = 
                                    playlistExpander.addTracks(files, titles, descriptions, 
                                                       trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked after building, because a CANCEL can arrive while addTracks runs.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedFilename);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first. The static playlist is then replaced and
                        // listeners are told the id.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setLoadedPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens only after the EXPANDED broadcast, so receivers see the
                        // expansion even if the save fails.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no loaded playlist, or a null or empty filename, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) 
    {
        Playlist playlist = null;
        // Stored in the field so that a CANCEL arriving during load() can mark it cancelled.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && 
                    !playlistLoader.hasFailed()) {
                    // A saved playlist older than maxAge (when maxAge > 0) is not used.
                    long age = timeNow - playlistLoader.timestamp;
                    // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago, age
                    // exceeds maxAge, so the status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative age and is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O errors, so receivers of
                // PLAYLIST_NOT_LOADED can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) 
    {
        // Only a non-null playlist with a non-empty filename is written. Every other case falls
        // through to the error report at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist, which is the object whose
            // save() writes the file.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on bad input or after an IOException. A successful save returns early above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) 
    {
        // The field is set first, because broadcastError and the PLAYLIST_NOT_LOADED broadcast
        // read this field to fill in EXTRA_STATUS.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) 
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                ed.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() 
    {
        return (loadedPlaylist);
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. Enum.valueOf throws for a stored string that
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) 
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
                                                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * maxAge 0 makes loadPlaylist accept the saved file at any age.
     */
    static Intent createLoadIntent(Context context, String filename) 
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, 
                                         Shoutcastradio_1628596567_361f44350b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static boolean isLoading(ContextWrapper context) 
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) 
    {
       return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) 
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts, since an EXPAND intent can end in a save when asked.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status field goes into EXTRA_STATUS, so callers must call setStatus before this.
     * Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other classes build intents with action names that match the ones this service checks.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
