/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, which handles one intent
 * at a time, and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and keeps the result in
 * the static lastPlaylist. An expand rebuilds lastPlaylist with tracks taken from string-array
 * resources and can save it afterwards, and a save writes lastPlaylist to a file, so both depend
 * on an earlier load or a setLastPlaylist call having filled it. Each status change goes both into
 * the volatile status field and into private SharedPreferences, so the static readStatus helpers
 * can report progress to other components. A cancel intent is acted on in onStartCommand, on the
 * calling thread, where it flags the running loader or builder and stops the service.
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

public class Shoutcastradio_1628592295_d6cb19839b_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names. Extras use the separate EXTRA_PREFIX below.
     */
    public static final String KEY_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";
    /**
     * Preference key under which saveStatus stores the enum constant's name and from which
     * readStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    protected static final String LOAD_ACTION = KEY_PREFIX + "action.LOAD";
    protected static final String EXPAND_ACTION = KEY_PREFIX + "action.EXPAND";
    protected static final String CANCEL_ACTION = KEY_PREFIX + "action.CANCEL";
    protected static final String SAVE_ACTION = KEY_PREFIX + "action.SAVE";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    public static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    protected static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    protected static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    protected static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    protected static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    protected static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    protected static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    protected static final String PLAYLIST_LOADED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String PLAYLIST_NOT_LOADED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String PLAYLIST_SAVED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String PLAYLIST_EXPANDED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String ERROR_BROADCAST = KEY_PREFIX + "broadcast.ERROR";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is kept as a string and parsed
     * in onHandleIntent, and it applies only when a load intent carries no max-age extra.
     */
    protected static final String DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = "" + (24 * 60 * 60 * 1000);
    /**
     * Static, so it is shared by every instance of the service in the process. Expand and save act
     * on it, and successful loads and expands replace it.
     */
    private static Playlist lastPlaylist;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent creates and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent in onStartCommand. Nothing here clears it.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, because that check needs
     * maxAgeMilliSecs > 0. Any saved file is therefore accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, leaving the
     * reason in status. On success it sets FRESH and notifies AudioService before returning, so
     * the caller's broadcast comes after that notification.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus playlistStatus = null;
            try {
                // The time is taken before the read, so the time spent loading does not add to the
                // file's measured age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A cancel sets no status here, so it stays at whatever the caller set before
                // loading. A failure sets ERROR_LOADING.
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return null;

                long age = (now - playlistLoader.timestamp);
                // A negative age, meaning a timestamp in the future, also counts as stale.
                // Example: with the default limit of 86,400,000 and a file stamped 90,000,000 ms
                // before now, age exceeds the limit, so the method sets STALE and returns null.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Runs only after an exception, so a thrown error overrides any status set earlier in
            // the try block.
            if (playlistStatus != null)
                setStatus(playlistStatus);
        }
        return playlist;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading too, so this is true throughout both phases.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever written. Enum.valueOf throws
     * IllegalArgumentException for a string that is not a constant name, so the stored value must
     * come from saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY))
            result = Enum.valueOf(PlaylistStatus.class, preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * A null playlist, or a null or empty fileName, skips straight to ERROR_SAVING and an error
     * broadcast, as does an IOException. Only a successful save returns early, with SAVED and a
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field feeds the STATUS extra of error and not-loaded broadcasts, and the stored copy
     * feeds readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String extra, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(extra, status.name());
                // commit writes synchronously, so readStatus elsewhere in the process sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened. The file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null)
            intent.putExtra(FILENAME_EXTRA, fileName);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    public Shoutcastradio_1628592295_d6cb19839b_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Shoutcastradio_1628592295_d6cb19839b_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, and every broadcast method relies on it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves a save in progress to finish and flags a pending or running load as cancelled. A
        // pending or running expansion is cancelled in any case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is written before the file name is checked, so readers see a load start
                // even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                final String defaultMaxAge = DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
                // Example: with no extra, the default of 86,400,000 applies. An intent from
                // createLoadIntent supplies 0, which disables the age check.
                final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, Long.parseLong(defaultMaxAge));
                Playlist playlist = null;
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Checks the flag and both workers' states, because a cancel can arrive
                    // through onStartCommand or onDestroy while loadPlaylist runs. A cancel
                    // replaces any status loadPlaylist left with CANCELLED_LOADING.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is replaced before the broadcast, so a receiver calling
                        // getLastPlaylist gets the new playlist.
                        lastPlaylist = playlist;
                        loadedIntent.putExtra(FILENAME_EXTRA, fileName);
                        loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason the load failed, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                    notLoadedIntent.putExtra(FILENAME_EXTRA, fileName);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Without a previous playlist, no work is done and the code falls through to
                // ERROR_EXPANDING with a null id.
                Playlist unexpandedPlaylist = lastPlaylist;
                String playlistId = null;
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    // An id left at the default 0 makes getStringArray throw
                    // Resources.NotFoundException, which is not caught here, so callers must
                    // supply all four resource ids.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs the flag and a file name other than the empty string. A null
                    // name passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the old playlist's id and name. The
                            // following lines copy its description, image URL, author and link
                            // before the resource tracks are added.
                            playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
                                playlistExpander.author = unexpandedPlaylist.author;
                                playlistExpander.link = unexpandedPlaylist.link;
                                playlist = playlistExpander.addTracks
                                        (files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from another thread during the build is noticed only here, after
                    // build returns, and the built playlist is then discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // Order matters: EXPANDED is set, AudioService is notified, lastPlaylist
                        // is replaced and the broadcast sent. Only then does the optional save
                        // move status on to SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(playlist, fileName);
                        return;
                    }
                }
                // Reached when there was no lastPlaylist, resources were null, or the build
                // produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again. The save always writes lastPlaylist, not a
                // playlist carried in the intent.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = lastPlaylist;
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, fileName);
            } else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            String action = startIntent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(startIntent, flags, startId);
    }
}
