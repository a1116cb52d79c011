/*
 * Runs playlist work in the background as a queued IntentService. A load intent reads a playlist
 * file, an expand intent rebuilds the shared in-memory playlist with tracks from string-array
 * resources, and a save intent writes that playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through the static read helpers. Each outcome is reported as a local broadcast carrying the
 * filename, the playlist id or the status name. A cancel intent is caught on the main thread in
 * onStartCommand, where it flags the running loader or builder before the queued intents reach the
 * worker thread.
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

public class Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";
    public static final String ACTION_LOAD         = ACTION_PREFIX + "action.LOAD"        ;
    public static final String ACTION_EXPAND       = ACTION_PREFIX + "action.EXPAND"      ;
    public static final String ACTION_SAVE         = ACTION_PREFIX + "action.SAVE"        ;
    public static final String ACTION_CANCEL       = ACTION_PREFIX + "action.CANCEL"      ;
    public static final String BCASTACTION_PLAYLIST_LOADED         = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"        ;
    public static final String BCASTACTION_PLAYLIST_NOT_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"    ;
    public static final String BCASTACTION_PLAYLIST_EXPANDED       = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"      ;
    public static final String BCASTACTION_PLAYLIST_SAVED          = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"         ;
    public static final String BCASTACTION_ERROR                   = ACTION_PREFIX + "broadcast.ERROR"                  ;
    public static final String EXTRA_FILENAME                      = EXTRA_PREFIX + "extra.FILENAME"                   ;
    public static final String EXTRA_STATUS                        = EXTRA_PREFIX + "extra.STATUS"                     ;
    public static final String EXTRA_TITLES_RES_ID                 = EXTRA_PREFIX + "extra.TITLES_RES_ID"              ;
    public static final String EXTRA_DESCRIPTIONS_RES_ID           = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"        ;
    public static final String EXTRA_FILES_RES_ID                  = EXTRA_PREFIX + "extra.FILES_RES_ID"               ;
    public static final String EXTRA_TRACK_TYPES_RES_ID            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"           ;
    public static final String EXTRA_SAVE_AFTER_EXPANDING          = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"       ;
    public static final String EXTRA_PLAYLIST_ID                   = EXTRA_PREFIX + "extra.PLAYLIST_ID"                ;
    public static final String EXTRA_MAX_AGE_MILLISECS             = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"          ;

    /**
     * Drops the trailing dot of ACTION_PREFIX, giving the name of the preferences file in which
     * setStatus stores the status.
     */
    public static final String PREFERENCES_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    public static final String PREF_STATUS   = "STATUS"  ;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist set by a load or expand outlives one service instance and is what a
     * later expand or save works on.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel intent. Once true, later loads with a filename end as
     * CANCELLED_LOADING, and expansions of a loaded playlist end as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager() {
        super("Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old its timestamp is. An intent without this extra gets a one-day limit instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return load;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and passed the age
     * check; the status then becomes FRESH and AudioService is told. Otherwise it returns null and
     * sets STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets nothing, which leaves LOADING
     * for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus newStatus = null;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: a maxAge of 86,400,000 with a timestamp two days back gives an age
                    // of 172,800,000, which is STALE. A timestamp later than now gives a negative
                    // age, which is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (newStatus != null) {
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Reads the status last written by setStatus from any instance, or UNKNOWN if none was ever
     * stored. valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the preference rather than the field, so callers outside the service see
     * the state of the current or last run.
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
    public void onCreate() {
        super.onCreate();
        // Created here so every broadcast sent from onHandleIntent has a manager.
        // LocalBroadcastManager delivers only to receivers in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so stopping the service does not cut a file write
        // short. A pending or running load is marked cancelled instead.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports the load while it runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback 1000*60*60*24 is 86,400,000 ms, or one day, and applies when the
                // intent has no max-age extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancel that arrived during loading overrides the result. Even a loaded
                    // playlist is then not stored in loadedPlaylist, and the outcome is reported
                    // as CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist == null) {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BCASTACTION_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left.
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bcastIntent);
                        } else if (playlist != null) {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BCASTACTION_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(playlist);
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the shared static playlist, so an expand needs an earlier load or
                // setPlaylist; with none, it ends as ERROR_EXPANDING.
                final Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    final String id = playlistToExpand.id;
                    // These four ids must name string-array resources; the arrays are read below
                    // and passed to addTracks in this order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so willSave can be true with
                    // no filename; savePlaylist then ends as ERROR_SAVING.
                    final boolean willSave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the original id and name and copies the
                            // description, author, link and image URL, so only the tracks differ.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.link = playlistToExpand.link;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building because a cancel from onStartCommand can reach the
                    // builder while addTracks or build runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist, which setPlaylist below
                            // also stores.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BCASTACTION_PLAYLIST_EXPANDED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setPlaylist(playlist);
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                            // Saving runs inline on this worker thread, after the EXPANDED
                            // broadcast has gone out.
                            if (willSave) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the last load or expand stored; with none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which runs its own cancellation of any
                // loader or builder still active.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field serves broadcasts from this instance, and the preference serves readStatus. commit
     * writes synchronously, so a caller that reads right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_STATUS, newStatus);
    }

    /**
     * The loader field is reused for the save, so onDestroy finds it while the status is SAVING
     * and leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so receivers that call readStatus see the
                // finished state.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void saveStatusPref(String key, PlaylistStatus newStatus) {
        SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BCASTACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name, so callers must set the failure status before calling. The
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(BCASTACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
