/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expand branch or savePlaylist. Each step records a PlaylistStatus through
 * setStatus, which keeps it in the status field and in shared preferences, so the static
 * readStatus helpers can query it from any context. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later expand and save requests read as their input, so a load or a
 * setCurrentPlaylist call has to come before them. Cancel requests are caught in onStartCommand on
 * the main thread, outside the queue, and they flag the loader and expander that the worker thread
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

public class Radio263617_PlaylistManager extends IntentService {
	
	/**
	 * Shared-preferences file that holds the last status under the key "STATUS"; readStatus and
	 * writeStatus both open it by this exact name.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev513556.app519050.Radio263617.PlaylistManager";
	
	public static final String PACKAGE_NAME = "com.mivorio.dev513556.app519050";
    public static final String ACTION_LOAD = PACKAGE_NAME + ".Radio263617.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".Radio263617.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".Radio263617.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".Radio263617.PlaylistManager.action.CANCEL";

    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	// Valid only with ACTION_LOAD
	// Age of playlist data in milliseconds;
	// data older than this will be considered stale.
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Only valid with ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_ACTION = PACKAGE_NAME + ".Radio263617.PlaylistManager.broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION + ".ERROR";

	/**
	 * Volatile because the worker thread assigns loader and expander, while onStartCommand and
	 * onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a CANCEL request in onStartCommand; the worker thread checks it before a load
	 * result is broadcast and before an expansion starts.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Starts at UNKNOWN, so an error broadcast sent before any setStatus call reports UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Static so the playlist outlives this service instance; the expand and save actions read it
	 * as their input.
	 */
	private static Playlist currentPlaylist;
	
    
	// A max age of zero accepts saved playlist data of any age.
	static Intent createLoadIntent(Context context, String filename)	{
		// Putting 0L here overrides the one-day value onHandleIntent uses when this extra is
		// absent.
		Intent playlistIntent = new Intent(Radio263617_PlaylistManager.ACTION_LOAD, null, context, Radio263617_PlaylistManager.class);
        playlistIntent.putExtra(Radio263617_PlaylistManager.EXTRA_FILENAME, filename);
        playlistIntent.putExtra(Radio263617_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
	}

    public Radio263617_PlaylistManager() {
        super("Radio263617_PlaylistManager");
    }

	/**
	 * Builds a BROADCAST_ERROR intent carrying the current status name, and adds the filename and
	 * playlist id extras only when they are non-null; receivers tell which step failed from the
	 * status, for example CANCELLED_EXPANDING or ERROR_SAVING.
	 */
	private void broadcastError(String fileName, String playlistIdParam) {
        String playlistId;

        String filename = null;
        playlistId = null;
        if (fileName != null) {
            filename = fileName;
        }
        if (playlistIdParam != null) {
            playlistId = playlistIdParam;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio263617_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio263617_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(Radio263617_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio263617_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio263617_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The static playlist is replaced before sending, so a receiver that calls
    	// getCurrentPlaylist on this broadcast already gets the new playlist.
    	currentPlaylist = playlist;
        broadcastIntent.putExtra(Radio263617_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(Radio263617_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio263617_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING, so
        // receivers know why nothing was loaded.
        broadcastIntent.putExtra(Radio263617_PlaylistManager.EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(Radio263617_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike the loaded broadcast, this carries only the playlist id; receivers get the expanded
     * playlist itself from getCurrentPlaylist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio263617_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	currentPlaylist = playlist; // For EXPAND
        broadcastIntent.putExtra(Radio263617_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio263617_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio263617_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Returns null unless fresh data was read. NOT_FOUND, STALE or ERROR_LOADING say why. If the
     * loader reports cancelled, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading does not count towards
                // the data's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadAgeMillis = currentTimeMillis - loader.timestamp;
                    // With maxAgeMillis 86400000 and data written 3600000 ms before now, the age
                    // is 3600000, which is in range, so the status is FRESH. A timestamp later
                    // than now gives a negative age and is STALE, unless maxAgeMillis is zero or
                    // negative, which accepts any age.
                    if ((maxAgeMillis <= 0) || ((loadAgeMillis >= 0) && (loadAgeMillis <= maxAgeMillis))) {
                    	playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the new playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                    	setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

	/**
	 * Reads the persisted status, so callers outside this service can check progress. With no
	 * stored value it returns UNKNOWN, and PlaylistStatus.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
    }
    
	/**
	 * Returns the preferences name with a trailing dot added, so the result differs from the exact
	 * name passed to getSharedPreferences in this class.
	 */
	public static String getPreferencesName() {
        return PREFERENCES_NAME + ".";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this reads the persisted status, so it reports the
     * last status written, which may be left over from a service instance that has ended.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A null playlist or a null or empty filename skips saving and falls to ERROR_SAVING with an
     * error broadcast; on success the status goes SAVING then SAVED, and the method returns before
     * the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);

            // The playlist is wrapped in a new loader that does the writing. Assigning it to the
            // loader field lets onDestroy see it, and the SAVING status keeps onDestroy from
            // marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    // After an IOException the status stays SAVING only until the code below sets
                    // ERROR_SAVING.
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field used in broadcasts and the value
     * readStatus sees stay the same.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus("STATUS", newStatus);
    }
    
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;
        if (prefs != null) {
        	prefsEditor = prefs.edit();
            if (prefsEditor != null) {
            	prefsEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after a broadcast arrives sees the new status.
                prefsEditor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, because every outcome in
        // onHandleIntent ends in a send through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader in use for saving is not marked. Any other pending or running loader is set to
    	// CANCELLED, and loadPlaylist and onHandleIntent check that state.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is recorded before the filename is checked, so isLoadingOrExpanding
            	// reports true from here on.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of three cancel signals (the service flag, a cancelled loader or a
                    // cancelled expander) turns the result into CANCELLED_LOADING, even when a
                    // playlist was read.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                    	if (playlist != null) {
                    		broadcastPlaylistLoaded(playlist, filename);
                        }
                        else {
                        	broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist;

                // Expansion builds on the playlist already held and copies its id, name and
                // metadata into a new builder; with no playlist held it ends in ERROR_EXPANDING
                // without a playlist id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                	String playlistId = oldPlaylist.id;
                	playlist = null;
                    // A missing resource extra stays 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for such an id; that exception is not caught in
                    // this method.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the extra is true and the filename is not
                    // empty; a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                            	expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.link = oldPlaylist.link;
                                    builder.author = oldPlaylist.author;
                                    builder.description = oldPlaylist.description;
                                    builder.imageUrl = oldPlaylist.imageUrl;
                                    // The builder starts from the old playlist's id and name,
                                    // takes its link, author, description and image URL, then gets
                                    // its tracks from the four resource arrays.
                                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // expander.cancel() from onStartCommand or onDestroy can land while the
                    // playlist is being built, so the cancel check comes before the result check
                    // and wins even when a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                    	// The order is status EXPANDED, then AudioService, then the broadcast,
                    	// then the optional save, which moves the status on to SAVING and then
                    	// SAVED or ERROR_SAVING and sends its own broadcast.
                    	setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                        	savePlaylist(playlist, filename);
                        }
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds; with none held it ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while an earlier load or expansion is still running on the worker thread instead of
	 * waiting behind it.
	 */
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
                // stopSelf ends the service, so onDestroy also runs its cancel checks;
                // super.onStartCommand still queues the CANCEL intent, which onHandleIntent
                // ignores.
                stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

}
