/*
 * Runs playlist work on the IntentService worker thread: load, expand and save requests arrive as
 * intents, are handled one at a time in onHandleIntent, and report their results to in-app
 * receivers through LocalBroadcastManager. Each step records a PlaylistStatus both in the status
 * field and in shared preferences, so the static getStatus and is... helpers can read progress
 * from any component. The loaded or expanded playlist is kept in a static field that expand and
 * save read as their input, so a load or setCurrentPlaylist must come before either of them. A
 * cancel intent is caught in onStartCommand, before it is queued, and it flags the loader and
 * builder that the worker thread checks.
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
 * This runs in the background managing tasks related to loading,
 * saving and expanding playlists.
 */
public class Shoutcastradio_1607192060_06327d8df5_PlaylistManager extends IntentService {
    /**
     * The ACTION_ values are matched against the intent action in onHandleIntent and
     * onStartCommand; an intent with any other action does nothing.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.action.CANCEL";
    /**
     * The BROADCAST_ values are sent through the local broadcaster with CATEGORY_DEFAULT, so
     * receivers filter on these actions.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The EXTRA_ keys are used both in request intents and in result broadcasts; EXTRA_FILENAME
     * travels in both directions.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    /**
     * Read as a long; when it is absent, onHandleIntent falls back to 86400000 ms, which is 24
     * hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name of the preferences file that holds the status, and also the base of getActionPrefix.
     */
    private static final String SHARED_PREFS_TAG = "com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; it holds the last loaded or expanded playlist and is the input for expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread; status mirrors the value last written to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a cancel intent and not reset on this instance, so afterwards loads report
     * CANCELLED_LOADING, and expands that have a current playlist report CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast method depends on it being set before an intent is
     * handled.
     */
    private LocalBroadcastManager broadcaster;

    public Shoutcastradio_1607192060_06327d8df5_PlaylistManager() {
        // The simple class name becomes the name of the worker thread.
        super(Shoutcastradio_1607192060_06327d8df5_PlaylistManager.class.getSimpleName());
    }

    /**
     * This creates the Intent for starting the playlist loading process.
     *
     * @param context The current context.
     * @param filenameToLoad The name of the file that is to be loaded.
     */
    static Intent createLoadIntent(Context context, String filenameToLoad) {
        // Passing the context and the class makes the intent explicit and addressed to this
        // service, so starting it queues a load.
        Intent playlistLoaderIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Shoutcastradio_1607192060_06327d8df5_PlaylistManager.class);
        playlistLoaderIntent.putExtra(Shoutcastradio_1607192060_06327d8df5_PlaylistManager.EXTRA_FILENAME, filenameToLoad);

        // A maximum age of 0 disables the staleness check.
        playlistLoaderIntent.putExtra(Shoutcastradio_1607192060_06327d8df5_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);


        return playlistLoaderIntent;
    }

    /**
     * Returns null when the result is stale, cancelled, failed, not found or unreadable. A cancel
     * leaves the status unchanged here; a failure without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filenameToLoad, long maxTrackAgeMilliseconds) {
        Playlist p = null;
        PlaylistStatus errorStatus = null;
        // Kept in a field so that onStartCommand or onDestroy can mark it cancelled while the load
        // runs on this thread.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // now is read before the load, so time spent reading the file does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filenameToLoad);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: now 100000 and timestamp 40000 give an age of 60000; with a maximum
                    // of 86400000 that is fresh, and with 30000 it is stale.
                    long trackAge = now - this.loader.timestamp;

                    // A maximum of 0 or less skips the check; a negative age, meaning a timestamp
                    // later than now, counts as stale.
                    if (maxTrackAgeMilliseconds > 0 && (trackAge < 0 || trackAge > maxTrackAgeMilliseconds)) {
                        this.setStatus(PlaylistStatus.STALE);

                    } else {
                        // The status is set to FRESH and AudioService is told of the playlist
                        // before the caller sends its own broadcast.
                        p = this.loader.getPlaylist(this);

                        this.setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (this.loader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or the code will not compile.
                errorStatus = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;

            }

            // This is applied after the try so that FRESH or STALE, set inside it, is replaced
            // only when an error occurred.
            if (errorStatus != null) {
                this.setStatus(errorStatus);
            }
        }

        return p;
    }

    /**
     * Reads the persisted status so other components can check progress without this instance; it
     * is UNKNOWN when the key is missing, and valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the preferences name followed by a dot.
     */
    public static String getActionPrefix() {
        return SHARED_PREFS_TAG + ".";
    }

    /**
     * Sets the playlist that expand and save read; it changes no status and sends no broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * carrying the filename as given; otherwise the result is SAVED with a saved broadcast, or
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToUse) {
        if (playlistToSave == null || filenameToUse == null || "".equals(filenameToUse)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filenameToUse, null);

        } else {
            // While the status is SAVING, onDestroy leaves this loader alone, so a save in
            // progress is not marked cancelled when the service is destroyed.
            this.setStatus(PlaylistStatus.SAVING);

            //Even though this uses the same PlaylistLoader class, it's still a save operation
            this.loader = new Playlist.PlaylistLoader(playlistToSave);

            if (this.loader == null) {
                //This shouldn't happen...

            } else {
                try {
                    this.loader.save(this, filenameToUse);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // sees it.
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filenameToUse);

                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filenameToUse, null);
                }
            }
        }
    }

    /**
     * broadcastError and the not-loaded broadcast read the status field, so setStatus must be
     * called before they are.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filenameUsedForSaving) {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filenameUsedForSaving);

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so the new value is in the file when
     * setStatus returns.
     */
    private void saveStatus(String prefKey, PlaylistStatus statusToSave) {
        SharedPreferences sp = this.getSharedPreferences(SHARED_PREFS_TAG, MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(prefKey, statusToSave.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name; the filename is added for load and save errors and the
     * playlist id for expand errors, and each is left out when null.
     */
    private void broadcastError(String filenameBeingLoadedOrSaved, String playlistIdBeingExpanded) {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filenameBeingLoadedOrSaved != null) {
            intent.putExtra(EXTRA_FILENAME, filenameBeingLoadedOrSaved);
        }
        if (playlistIdBeingExpanded != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdBeingExpanded);
        }

        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        //Note that this may return null.
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, which stays as it was after the service stops,
     * until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that it exists before onHandleIntent runs for any intent.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled unless a save is under way; the
        // builder is cancelled whenever it is pending or running.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }

        // super.onDestroy is called after the flags are set, so the worker sees them when it next
        // checks.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty name goes from
                // LOADING to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);

                final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent puts 0 here, so its loads skip the age check; only an intent
                // without the extra gets the 24-hour default.
                final long maxTrackAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filenameToLoad == null || "".equals(filenameToLoad)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filenameToLoad, null);

                } else {
                    Playlist pls = this.loadPlaylist(filenameToLoad, maxTrackAgeMilliseconds);

                    // Cancellation is tested first, so a cancelled load reports CANCELLED_LOADING
                    // even if loadPlaylist returned a playlist or set an error status; a cancelled
                    // builder left from an earlier expand on this instance also counts.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filenameToLoad, null);

                    } else if (pls != null) {
                        if (pls != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            //Shouldn't be null here but there's no harm in checking
                            Shoutcastradio_1607192060_06327d8df5_PlaylistManager.currentPlaylist = pls;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pls.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status name tells receivers why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);

                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // EXPANDING is stored first, so isExpanding is true for the whole step.
                this.setStatus(PlaylistStatus.EXPANDING);

                // The base playlist is taken from the static field, not from an intent extra.
                Playlist basePlaylist = Shoutcastradio_1607192060_06327d8df5_PlaylistManager.currentPlaylist;

                if (basePlaylist != null) {
                    String expandingPlaylistId = basePlaylist.id;

                    // Each should name a string-array resource; a missing extra leaves 0, which is
                    // not a valid resource id, so getStringArray throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filenameForSaving = intent.getStringExtra(EXTRA_FILENAME);
                    // The save needs the flag set and a filename other than ""; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filenameForSaving)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist pls;

                    // A cancel that came before this point stops the expand before any building.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                        return;

                    } else if (basePlaylist != null) {
                        Resources r = this.getResources();

                        if (r != null) {
                            // Kept in the field so that a cancel or onDestroy can reach it; it
                            // starts from the base playlist's id and name.
                            builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);

                            if (builder != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = r.getStringArray(trackTypesResId);

                                builder.link = basePlaylist.link;
                                builder.author = basePlaylist.author;
                                builder.description = basePlaylist.description;
                                builder.imageUrl = basePlaylist.imageUrl;

                                // The tracks come from the four resource arrays, passed in the
                                // same order as their resource extras.
                                pls = builder.addTracks(files, titles, descriptions, trackTypeStrings).build();

                            } else {
                                pls = null;
                            }

                        } else {
                            pls = null;
                        }

                    } else {
                        pls = null;
                    }

                    // The id captured before building is used, so the error names the playlist
                    // that was being expanded.
                    if (this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, expandingPlaylistId);

                    } else if (pls != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is given the expanded playlist. The static field is
                        // replaced by it only after this call.
                        AudioService.onPlaylistExpanded(pls);

                        if (pls != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            //Shouldn't be null here but there's no harm in checking
                            Shoutcastradio_1607192060_06327d8df5_PlaylistManager.currentPlaylist = pls;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pls.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same thread after the broadcast, so the status goes
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(pls, filenameForSaving);
                        }

                    } else {
                        // Reached when the resources or builder were null, or when build returned
                        // null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, expandingPlaylistId);
                    }

                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = null;

                // Saves whatever playlist the static field holds; if none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                playlistToSave = Shoutcastradio_1607192060_06327d8df5_PlaylistManager.currentPlaylist;

                String filenameToUse = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(playlistToSave, filenameToUse);

            } else if (ACTION_CANCEL.equals(action)) {
                //Nothing to do here - this is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.builder != null) {
                    this.builder.cancel();
                }

                // Stopping the service leads to onDestroy; the cancel intent still goes to super
                // below and does nothing if onHandleIntent handles it.
                this.stopSelf();
            }
        }

        // super queues the intent for onHandleIntent and returns the start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
