/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a file
 * through Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the loaded playlist with
 * tracks taken from string-array resources, and SAVE writes the loaded playlist to a file. The
 * loaded playlist lives in a static field shared across service instances, and each status change
 * is kept in a volatile field and also persisted to private shared preferences, where readStatus
 * can read it. CANCEL is handled in onStartCommand so it can flag work that is already running.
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

public class Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078";
    private static final String PREFERENCES_NAME = PACKAGE + ".PlaylistManager";

    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in long arithmetic because of the l
     * suffix. A LOAD intent without a max-age extra uses this value.
     */
    public static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECONDS =  24l * 60 * 60 * 1000;

    private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";

    public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.extra.";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so the playlist outlives the service instance that loaded it. LOAD and EXPAND
     * replace it, while EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and each side reads what the other writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by CANCEL and never cleared in this class. It is checked after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the prefix shared by the action and broadcast names of this
     * PlaylistManager.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager() {
        super("Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This and the two checks below compare against the persisted status rather than the instance
     * field, so they work without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return
            PlaylistStatus.LOADING == status ||
            PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return
            PlaylistStatus.SAVING == status ||
            PlaylistStatus.EXPANDING == status;
    }

    /**
     * Reads the last status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN is returned when no status has been written yet. writeStatus stores only enum
        // names, so valueOf gets back a valid constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences shared = cw.getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (shared != null && shared.contains(STATUS)) {
            status = PlaylistStatus.valueOf(shared.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist (maxAge > 0), so a file of
        // any age is accepted. Without this extra, the one-day default would apply instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, and the framework calls onCreate before any
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not marked cancelled.
        // Any other pending or running loader is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE_MILLISECONDS);

            // The filename extra may be absent (null) or empty. Either one ends with ERROR_LOADING
            // before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation wins even when a playlist was read. Nothing is published, and
            // CANCELLED_LOADING overwrites whatever status loadPlaylist set.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast is sent, so receivers that call
                    // getLoadedPlaylist already see it.
                    setLoadedPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // loadPlaylist() has already set the status.
                final Intent broadcast = new Intent();
                // The status extra tells receivers why nothing loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // This local copy shadows the static field, so the whole expansion works on one
            // snapshot even if setLoadedPlaylist runs meanwhile.
            final Playlist loadedPlaylist = getLoadedPlaylist();
            Playlist expandedPlaylist = null;
            final String originalId;

            if (loadedPlaylist != null) {
                originalId = loadedPlaylist.id;

                // Each resource id defaults to 0 when its extra is missing, and
                // Resources.getStringArray throws NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only an empty string disables the save here. A null filename still passes this
                // test, and savePlaylist then reports ERROR_SAVING for it.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point skips the build and reports the loaded
                // playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    final Resources r = getResources();

                    if (r != null) {
                        // The builder reuses the loaded playlist's id, so the EXPANDED broadcast
                        // carries the same id that receivers already know.
                        expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);

                        if (expander != null) {
                            // The four arrays are passed together to addTracks as per-track
                            // columns.
                            final String[] filesArray = r.getStringArray(filesResId);
                            final String[] titlesArray = r.getStringArray(titlesResId);
                            final String[] descriptionsArray = r.getStringArray(descriptionsResId);
                            final String[] typesArray = r.getStringArray(typesResId);

                            // The expanded playlist keeps the details of the loaded one.
                            expander.link = loadedPlaylist.link;
                            expander.name = loadedPlaylist.name;
                            expander.author = loadedPlaylist.author;
                            expander.description = loadedPlaylist.description;

                            expandedPlaylist = expander
                                .addTracks(filesArray, titlesArray, descriptionsArray, typesArray)
                                .build();
                        }
                    }
                }

                // cancel() can be called from the main thread while build runs. If that happens,
                // the result is discarded and CANCELLED_EXPANDING is reported, even when build
                // returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService learns of the expanded playlist before any broadcast receiver
                    // does.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version.
                        setLoadedPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
            } else {
                // With no loaded playlist there is nothing to expand and no id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist source = getLoadedPlaylist();
            // A null source or an empty or missing filename is reported by savePlaylist as
            // ERROR_SAVING.
            savePlaylist(source, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread as soon as the intent arrives, so CANCEL
            // reaches running work without waiting in the queue. The intent is still passed to
            // super and queued, but onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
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

    /**
     * Saves the given playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // This check covers both the SAVE action and the save after expanding.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader is kept in the field, so onDestroy and CANCEL can see it while it saves.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) return;

        try {
            // Only IOException is caught. On success the status becomes SAVED before the saved
            // broadcast goes out.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh; otherwise it returns null with the reason left in status. Example: with maxAge
     * 86,400,000 and a file written 25 hours ago, age is 90,000,000, which is greater than maxAge,
     * so the result is STALE and null. A timestamp in the future gives a negative age and is also
     * STALE. now is captured before the load, so the time spent loading is not counted in the age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                final long lastModified;

                loader.load(this, filename);

                // If the loader was cancelled without failing, the status stays LOADING and null
                // is returned. The caller's cancellation check then reports it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    lastModified = loader.timestamp;

                    long age = now - lastModified;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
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
     * This key stores the status name in the PREFERENCES_NAME file, and readStatus reads the same
     * key.
     */
    public static final String STATUS = "STATUS";

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * EXTRA_STATUS comes from the current status, so callers set the error status before calling
     * this. A null filename or id is left out, and receivers then see their own defaults.
     */
    private void broadcastError(String filename, String expandingPlaylistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (expandingPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The instance field serves onDestroy and the broadcasts, while the preferences serve the
     * static status checks.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        writeStatus(STATUS, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences shared = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (shared != null) {
            final SharedPreferences.Editor edit = shared.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the stored status already
                // matches by the time a broadcast that follows setStatus is sent.
                edit.commit();
            }
        }
    }
}
