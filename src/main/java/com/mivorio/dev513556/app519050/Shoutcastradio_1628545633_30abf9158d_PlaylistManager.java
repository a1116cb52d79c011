/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, rebuilding the
 * in-memory playlist with tracks taken from string-array resources, and saving it to a file. Each
 * step sets a PlaylistStatus that is kept in a field and also written to private
 * SharedPreferences, so the static query methods can report progress from any component without
 * reaching the service instance. Results and failures go out as local broadcasts carrying
 * filename, playlist id and status extras. The static loadedPlaylist is shared by all requests, so
 * EXPAND and SAVE depend on an earlier LOAD or setLoadedPlaylist call. Cancel requests are caught
 * in onStartCommand on the main thread, which flags the running loader or builder.
 */
package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1628545633_30abf9158d_PlaylistManager extends IntentService {

	/**
	 * Prefix for the request actions below; getActionPrefix hands it out so callers can match
	 * these actions.
	 */
	public static final String ACTION_ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628545633_30abf9158d.PlaylistManager.";
	public static final String ACTION_BROADCAST_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628545633_30abf9158d.PlaylistManager.broadcast.";
	/**
	 * Name of the private preferences file holding the persisted status; putStatus writes it and
	 * getStatus reads the same file.
	 */
	public static final String SHARED_PREF_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1628545633_30abf9158d.PlaylistManager";

    /**
     * LOAD reads a playlist file, EXPAND rebuilds loadedPlaylist with resource tracks, SAVE writes
     * loadedPlaylist to EXPAND's or SAVE's filename.
     */
    public static final String ACTION_LOAD = ACTION_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_ACTION_PREFIX + "action.CANCEL";

    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
     * carries only the id, SAVED carries the filename, and ERROR carries the status plus whichever
     * of filename and id is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    /**
     * Zero or a negative value turns off the freshness check; when the extra is absent the LOAD
     * handler uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of four string arrays passed together to addTracks; each is read as 0 when its
     * extra is absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



    private static final String STATE_STATUS = "STATUS";

    /**
     * Last status set, read by broadcastError and onDestroy; volatile because onDestroy runs on
     * the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader and builder of the current request are kept in fields so onStartCommand and onDestroy
     * can flag them from the main thread while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and stays true for this service instance, so a later LOAD or
     * EXPAND handled by it reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;


    /**
     * The name is given to the worker thread.
     */
    public Shoutcastradio_1628545633_30abf9158d_PlaylistManager() {
        super("Shoutcastradio_1628545633_30abf9158d_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so any readable file is accepted whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistLocal) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1628545633_30abf9158d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistLocal);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
	
	/**
	 * Returns null for a stale, missing, unreadable or cancelled file. When the loader is
	 * cancelled, status is left as the caller set it; when it reports an error, ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Local variable hiding the static field; only onHandleIntent stores the result into the
        // static one.
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load so the time spent reading is not counted in the file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        // Example: with maxAgeMillis of one day (86,400,000) and a timestamp two
                        // hours old, age is 7,200,000, so the playlist is FRESH; at 25 hours old
                        // it is STALE and null is returned.
                        long age = now - playlistLoader.timestamp;

                        // a file time in the future counts as stale
                        if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                            loadedPlaylist = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist before onHandleIntent sends
                            // the LOADED broadcast.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        }
                        else {
                            loadedPlaylist = null;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else {
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    loadedPlaylist = null;
                }
            }
            catch(FileNotFoundException ex) {
                loadedPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex) {
                loadedPlaylist = null;
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted value, so it answers even when no service instance is running; UNKNOWN
	 * if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if ((pref != null) && (pref.contains(STATE_STATUS))) {
            // putStatus stores enum names, so valueOf gets back the constant that was written.
            status = PlaylistStatus.valueOf(pref.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	public static String getActionPrefix() {
		return ACTION_ACTION_PREFIX;
	}

    /**
     * Lets other components set the playlist that EXPAND and SAVE work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING; success returns
     * early, so the error path below runs only on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while status is SAVING, which onDestroy checks so it does not
            // flag a save in progress.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch(IOException ex) {
                    ex.printStackTrace();
                    // set error status below
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * Field and preferences are both updated so the worker and the static queries see the same
	 * status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		putStatus(STATE_STATUS, this.status);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so getStatus reads the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

    /**
     * The current status is included so receivers can tell which operation failed and how.
     */
    private void broadcastError(String filename, String playlistId) {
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

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any ContextWrapper without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
	public void onCreate() {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // While SAVING the loader is left alone so a save is not interrupted; otherwise a pending
        // or running loader is marked cancelled through its state and the builder through
        // cancel().
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
			((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }

		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding is true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns and wins over its result,
                    // so a playlist read just before the cancel is dropped and the static field
                    // keeps its old value.
                    if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful LOAD or EXPAND updates the static playlist
                                // that later requests use.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                                // The status sent here is the one loadPlaylist left: STALE,
                                // NOT_FOUND or ERROR_LOADING.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // A null or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } // end if load action
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist; with nothing loaded it reports
                // ERROR_EXPANDING with a null id.
                Playlist playlist = loadedPlaylist;
                String loadedPlaylistId = null;
                if (playlist != null) {
                    loadedPlaylistId = playlist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, so the flag is read; savePlaylist then
                // rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                        false;

                // The cancelled flag is checked before building; cancellation of the builder
                // itself is checked after it returns.
                if (!cancelled) {
                    if (playlist != null) {
                        Resources res = null;
                        res = getResources();

                        if (res != null) {
                            // Only id and name go to the builder, and link, author, description
                            // and image URL are copied below; the four arrays are taken from
                            // resources and added as tracks.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.link = playlist.link;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                // A cancelled builder overrides whatever build() returned.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
                else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the EXPANDED broadcast
                        // goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
            } // end if expand action
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once its inputs are valid, and sets ERROR_SAVING
                // if they are not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } // end if save action
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        if (ACTION_CANCEL.equals(intent.getAction())) {
		        cancelled = true;
		        if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
		        if (playlistExpander != null) {
                    playlistExpander.cancel();
	        	}
		        // Stopping the service leads to onDestroy, which flags any pending or running
		        // loader and builder again.
		        stopSelf();
	        }
    	}

        return super.onStartCommand(intent, flags, startId);
	}

}
