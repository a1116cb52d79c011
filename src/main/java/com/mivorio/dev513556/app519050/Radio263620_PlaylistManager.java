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
 * <p>
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in the background.
 * </p>
 * <p>
 * The current status is stored in the shared preferences, so it can be
 * queried at any time, by any activity.
 * </p>
 * <p>
 * This service handles the actions LOAD, EXPAND and SAVE and broadcasts
 * the result of each one. A CANCEL request is intercepted in
 * {@link #onStartCommand(Intent, int, int)} and stops any running operation.
 * </p>
 */
public class Radio263620_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix. The CANCEL literal in
     * onStartCommand repeats it and must stay equal to ACTION_PREFIX + "action.CANCEL".
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.";
    /**
     * Extra keys use this prefix, not ACTION_PREFIX. Senders and receivers must build keys from
     * this exact string.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";
    /**
     * Preferences file that holds the status under the key "STATUS". readStatus reads it from any
     * context.
     */
    private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Radio263620.PlaylistManager";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel an operation still running on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance. EXPAND and
     * SAVE both start from it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set to true only in onStartCommand. It is checked after a load and before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Creates a PlaylistManager instance (called when the service is instantiated by Android).
     */
    public Radio263620_PlaylistManager() {
        super("Radio263620_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, LOAD
        // defaults to one day.
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio263620_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from the specified filename.
     *
     * @param filename the playlist filename
     * @param maxAgeMS the maximum age of the file in milliseconds (after which it will be considered stale).
     * @return the playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist pl = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before the load, so age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);

                // If the loader was cancelled, the status stays LOADING, and if it failed, it
                // becomes ERROR_LOADING; null is returned.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = now - fileLoader.timestamp;
                    // Example: with maxAgeMS 86400000 and a timestamp 90000000 ms in the past, the
                    // file is stale. A timestamp in the future (age < 0) is also stale. A stale
                    // file is never parsed and null is returned.
                    if ((maxAgeMS > 0) && ((age < 0) || (age > maxAgeMS))) {
                        // file is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Only the status records the failure. The caller sees null and broadcasts
                // PLAYLIST_NOT_LOADED carrying this status.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return pl;
    }

    /**
     * Checks whether the playlist manager is currently expanding a playlist.
     *
     * @param context the application context
     * @return true if the manager is expanding the playlist, false otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Both isLoading and isSaving also count EXPANDING as busy, because an expansion may load
        // resources and then save.
        return (Radio263620_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the playlist manager is currently loading playlist data.
     *
     * @param context the application context
     * @return true if the manager is loading or expanding the playlist, false otherwise
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = Radio263620_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks whether the playlist manager is currently saving a playlist.
     *
     * @param context the application context
     * @return true if the manager is saving or expanding the playlist, false otherwise
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = Radio263620_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Fetches the current playlist status from the preferences storage. This
     * can be called from any activity or service at any time.
     *
     * @param context the application context
     * @return the current status (UNKNOWN if no status has been stored yet)
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Radio263620_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
    	return Radio263620_PlaylistManager.ACTION_PREFIX;
    }
    
	/**
	 * Sets the current playlist.
	 * @param pl current playlist
	 */
	static void setCurrentPlaylist(Playlist pl) {
		// Replaces the playlist that EXPAND and SAVE read. It is held in memory only.
		Radio263620_PlaylistManager.currentPlaylist = pl;
	}

    /**
     * Saves the specified playlist to the specified filename. This is done in the service,
     * so any activity can request the current playlist to be saved at any time.
     *
     * @param playlist the playlist to save
     * @param filename the file to which the playlist should be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename gives ERROR_SAVING. A null filename is
        // left out of the error broadcast.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // set the saving status (the manager is busy)
            setStatus(PlaylistStatus.SAVING);
            // try to save the playlist
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);

                    // SAVED is set only once save returns without an exception.
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast that the playlist has been saved
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // set the specified status
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it. Callers must therefore set the
        // status before broadcasting an error.
        this.status = status;
        saveStatus("STATUS", status);
    }

    // broadcast that the playlist has been saved
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // save the specified status key/value in the preferences store
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus elsewhere already sees this status
                // when the following broadcast arrives.
                editor.commit();
            }
        }
    }

    // broadcast an error notification
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Gets the current playlist (if any) held by the playlist manager.
     * @return the current playlist, or null if a playlist hasn't been loaded yet
     */
    static Playlist getCurrentPlaylist() {
    	return Radio263620_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // create the broadcast manager instance, used to broadcast service updates
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any outstanding load (unless saving) and expand operations
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // IntentService.onDestroy quits the worker looper, so intents still queued are not
        // handled.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // update the status to indicate that we're loading a playlist file
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Defaults to one day (86400000 ms) when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist pl = null;
                if ((filename != null) && !("".equals(filename))) {
                    pl = loadPlaylist(filename, maxAge);
                    // Any cancellation signal reports CANCELLED_LOADING, even if a playlist was
                    // parsed and cached.
                    if (!cancelled && ((fileLoader == null) || !fileLoader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                // broadcast that the playlist has been loaded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, so receivers calling
                                // getCurrentPlaylist get this playlist.
                                Radio263620_PlaylistManager.currentPlaylist = pl;
                                broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                                broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", pl.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // broadcast that the playlist could not be loaded
                            // (or that it is out of date)
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // the operation was cancelled, don't process any further
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // the filename was missing or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Expansion builds on the playlist from the last LOAD, EXPAND or
                // setCurrentPlaylist. With none, the result is ERROR_EXPANDING and no id.
                Playlist basePlaylist = Radio263620_PlaylistManager.currentPlaylist;
                String plId = null;

                if (basePlaylist != null) {
                	plId = basePlaylist.id;
                	// Missing resource ids default to 0, and getStringArray throws
                	// Resources.NotFoundException for 0. All four extras are therefore required.
                	int filesId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                	int titlesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                	int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                	int typesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // A null filename passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean canSave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                            	String files[] = res.getStringArray(filesId);
                            	String titles[] = res.getStringArray(titlesId);
                            	String descriptions[] = res.getStringArray(descriptionsId);
                            	String types[] = res.getStringArray(typesId);
                            	expander.description = basePlaylist.description;
                            	expander.imageUrl = basePlaylist.imageUrl;
                            	expander.author = basePlaylist.author;
                            	expander.link = basePlaylist.link;
                                pl = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation is checked after building, and a cancelled expander wins over a
                    // built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // update the cached playlist
                        AudioService.onPlaylistExpanded(pl);

                        if (pl != null) {
                            // broadcast that the playlist has been expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers see the expanded playlist.
                            Radio263620_PlaylistManager.currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // and then save the playlist as well
                        if (canSave) {
                            // Runs on the same intent after the EXPANDED broadcast. The status
                            // then moves on to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at the moment this intent is handled, not
                // when it was sent.
                savePlaylist(Radio263620_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread rather than in the queue, so it can interrupt the intent
        // the worker is running now.
        if ((intent != null) && ("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // snatch the message outside of the processing queue
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service. Intents still queued behind the running one are not handled.
            stopSelf();
        }
        // CANCEL is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
