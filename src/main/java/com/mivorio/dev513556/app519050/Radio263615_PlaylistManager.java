/*
 * Runs playlist work on a background queue: loading a saved playlist file, expanding the current
 * playlist with tracks taken from string-array resources, and saving it back to a file. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can read progress through the static helpers without holding the service. Results go out as
 * local broadcasts, and loaded or expanded playlists are also passed to AudioService. The static
 * currentPlaylist links the steps, so expand and save act on whatever an earlier load or expand,
 * or setCurrentPlaylist, left there. A cancel intent is handled on arrival rather than waiting in
 * the queue.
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

public class Radio263615_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";

	public static final String EXTRA_FILENAME_KEY   = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS_KEY     = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS_KEY = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID_KEY       = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID_KEY        = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING_KEY   = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_TITLES_RES_ID_KEY      = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Static, so it is shared by every instance of the service and outlives the service itself; it
	 * is replaced only after a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    /**
     * Written by the intent worker thread and read by onStartCommand and onDestroy on the main
     * thread, which is why these fields are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand paths check it to report
	 * a cancelled result.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio263615_PlaylistManager() {
		super("Radio263615_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service, so the load runs here even though the action
	 * string is also set.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Radio263615_PlaylistManager.ACTION_LOAD, null, context, Radio263615_PlaylistManager.class);
		loadIntent.putExtra(Radio263615_PlaylistManager.EXTRA_FILENAME_KEY, filename);
		loadIntent.putExtra(Radio263615_PlaylistManager.EXTRA_MAX_AGE_MILLISECS_KEY, (long)0); // return saved playlist regardless of age
		return loadIntent;
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and passes the age check;
	 * otherwise it returns null and leaves the reason in status. If the loader reports
	 * cancellation, status stays LOADING here and the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try
			{
				// The clock is read before the load, so the time spent loading does not count
				// towards the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Despite its name, this holds the age of the saved data. With maxAgeMillis
					// 86,400,000 (the default) and data saved 25 hours earlier, the age is
					// 90,000,000, which is over the limit, so the result is STALE. A negative age,
					// from a timestamp in the future, is also treated as stale. A maxAgeMillis of
					// 0 or less skips the check entirely.
					long fileTimestamp = now - loader.timestamp;
					if (maxAgeMillis > 0 && (fileTimestamp < 0 || fileTimestamp > maxAgeMillis))
					{
						status = PlaylistStatus.STALE;
						saveStatus(STATUS_KEY, status);
					}
					else
					{
    					result = loader.getPlaylist(this);
    					status = PlaylistStatus.FRESH;
    					saveStatus(STATUS_KEY, status);
    					AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					status = PlaylistStatus.ERROR_LOADING;
					saveStatus(STATUS_KEY, status);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, separately from other I/O failures.
				status = PlaylistStatus.NOT_FOUND;
				saveStatus(STATUS_KEY, status);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				saveStatus(STATUS_KEY, status);
			}
		}
		return (result);
	}

	private final static String PREFS_NAME = "com.mivorio.dev513556.app519050.Radio263615.PlaylistManager";
	private final static String STATUS_KEY = "STATUS";

	/**
	 * Reads the last status persisted by saveStatus, and returns UNKNOWN if nothing has been
	 * stored yet. The stored string must be a PlaylistStatus name, which saveStatus guarantees.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(STATUS_KEY)) {
	        result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    }
	    return result;
	}

	static
	public String getActionPrefix()
	{
	    return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every path that does not reach the successful return, whether from a null playlist, a null
	 * or empty filename, or an IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			status = PlaylistStatus.SAVING;
			saveStatus(STATUS_KEY, status);
			// Wraps the playlist in a loader, so the same object that loads files also writes
			// them, and onDestroy can see that a save is in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				status = PlaylistStatus.SAVED;
				saveStatus(STATUS_KEY, status);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		status = PlaylistStatus.ERROR_SAVING;
		saveStatus(STATUS_KEY, status);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(bcast);
	}

	/**
	 * commit() writes synchronously, so a status is already visible to getStatus by the time the
	 * broadcast that follows it is sent.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
	    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
	}
	
	/**
	 * The broadcast carries the current status field as its status extra, so callers must set
	 * status before calling this. The filename and playlist-id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS_KEY, status.name());
		if (filename != null) bcast.putExtra(EXTRA_FILENAME_KEY, filename);
		if (playlistId != null) bcast.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
		broadcastManager.sendBroadcast(bcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static String getPrefix() {
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper context)
	{
	    return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
	    PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override 
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		// A loader that is saving is left to finish, so leaving the service does not cut a file
		// write short. An expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) 
		{
			if (loader != null && (loader.isPending() || loader.isRunning())) 
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) 
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			status = PlaylistStatus.LOADING;
			saveStatus(STATUS_KEY, status);
			String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
			// Loads that omit the age extra accept data up to 24 hours old (24*60*60*1000 =
			// 86,400,000 ms).
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 24 * 60 * 60 * 1000L);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so even a playlist that loaded
				// successfully is reported as cancelled if a cancel arrived while it was loading.
				if (cancelled || (loader != null && loader.isCancelled() ) ||  (expander != null && expander.isCancelled())) {
					status = PlaylistStatus.CANCELLED_LOADING;
					saveStatus(STATUS_KEY, status);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers that
						// call getCurrentPlaylist see the new list.
						setCurrentPlaylist(playlist);
						bcast.putExtra(EXTRA_FILENAME_KEY, filename);
						bcast.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
						broadcastManager.sendBroadcast(bcast);
					}
				} else {
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					bcast.putExtra(EXTRA_STATUS_KEY, status.name());
					bcast.putExtra(EXTRA_FILENAME_KEY, filename);
					broadcastManager.sendBroadcast(bcast);
				}
			} else {
				status = PlaylistStatus.ERROR_LOADING;
				saveStatus(STATUS_KEY, status);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			status = PlaylistStatus.EXPANDING;
			saveStatus(STATUS_KEY, status);
			Playlist unexpandedPlaylist = getCurrentPlaylist();
			if (unexpandedPlaylist != null) {
				String playlistId = unexpandedPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
				// A null filename still passes the empty-string test here. In that case the save
				// is requested only by the boolean extra, and savePlaylist then rejects the null
				// name with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					saveStatus(STATUS_KEY, status);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (expander != null)
						{
							// The four arrays are read from the resource ids supplied in the
							// intent, each defaulting to 0 when absent, and are handed together to
							// addTracks. The expanded copy keeps the id, name and metadata of the
							// current playlist.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = unexpandedPlaylist.description;
							expander.link = unexpandedPlaylist.link; 
							expander.author = unexpandedPlaylist.author;
							expander.imageUrl = unexpandedPlaylist.imageUrl;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel delivered during addTracks or build takes precedence over any result
				// that was produced.
				if (expander != null && expander.isCancelled()) {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					saveStatus(STATUS_KEY, status);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					status = PlaylistStatus.EXPANDED;
					saveStatus(STATUS_KEY, status);
					// AudioService is told about the expanded playlist before the broadcast, and
					// the save comes last, so listeners see EXPANDED before the status moves on to
					// SAVING.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)  {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						bcast.putExtra(EXTRA_PLAYLIST_ID_KEY, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
					saveStatus(STATUS_KEY, status);
					broadcastError(null, playlistId);
				}
			} else {
				status = PlaylistStatus.ERROR_EXPANDING;
				saveStatus(STATUS_KEY, status);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			status = PlaylistStatus.SAVING;
			saveStatus(STATUS_KEY, status);
			// Saves whatever playlist is current, which may be null if nothing has been loaded
			// yet; savePlaylist reports that case as an error.
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent may still be busy with
     * an earlier one. This lets a cancel reach the running loader or expander immediately.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The cancel intent is still passed to super.onStartCommand below, so it is queued
                // as well and later reaches the empty cancel branch of onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
