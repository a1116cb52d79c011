/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each one with a local broadcast. Each step writes its status to a volatile field and
 * to private shared preferences, so static helpers such as isLoading can read progress from any
 * context, and error broadcasts carry the status name. A loaded or expanded playlist is kept in a
 * static field, and the expand and save actions read it from there, so they need a prior load or
 * setCurrentPlaylist call; without one they end in ERROR_EXPANDING or ERROR_SAVING. A cancel
 * intent is acted on in onStartCommand, outside the queue, by setting a flag and cancelling the
 * active loader or builder.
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

public class Radio251805_PlaylistManager extends IntentService {
	private static final String PARAM_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";
	private static final String PREFS_PREFIX = "com.mivorio.dev513556.app519050.Radio251805.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = PARAM_PREFIX + "extra.FILENAME";
	/**
	 * Read only by the load action; a value of zero or less turns off the staleness check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PARAM_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PARAM_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = PARAM_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = PARAM_PREFIX + "extra.STATUS";
	private static final String STATUS_PREFS_KEY = "STATUS";
	/**
	 * Twenty-four hours, or 86,400,000 ms, used only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; 
	/**
	 * Static, so it outlives any one service instance; it is written by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Mirrors the last value written to preferences; it is volatile because onDestroy runs on the
	 * main thread while the handlers run on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * The loader is replaced on each load or save and the builder on each expand; both are
         * volatile so onStartCommand on the main thread can cancel whichever one the worker is
         * using.
         */
        private volatile Playlist.PlaylistLoader playlistLoader;        private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Set by a cancel intent and never cleared, so later load and expand requests handled by this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
	
	public Radio251805_PlaylistManager() {
		super("Radio251805_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Sets a max age of 0, which turns off the staleness check, so any readable file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null,
				context,
				Radio251805_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; setStatus commits every change, so a caller sees the
	 * latest step the service reached.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		
		}
		return status;
	}

	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it too, because an expand may end in
	 * savePlaylist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the prefix shared by this service's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; otherwise a pending or running load is marked
		// cancelled by setting its state directly, and an active expand is cancelled.
		if (status != PlaylistStatus.SAVING 
				&& playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so status readers see
				// activity at once; a null or empty name ends as ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME); 
				// The 24-hour default applies only when the extra is absent, because
				// createLoadIntent always sets 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from onStartCommand can arrive while loadPlaylist runs, so it is
					// checked afterwards and takes priority over a returned playlist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// The status says why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					// Each ID names a string array resource, and a missing extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save is requested only when a filename is given; a null filename passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder copies the ID, name, link, author, description and image
							// URL of the current playlist, and takes its tracks from the four
							// resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
									playlist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.link = playlist.link;
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = playlistExpander.addTracks(files,
										titles,
										descriptions,
										trackTypes)
										.build();
							}
						}
					}
					// A cancel while the playlist is being built takes priority over a built
					// playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						// AudioService is told before the broadcast, and broadcastPlaylistExpanded
						// also stores the result as the current playlist; the optional save then
						// writes the expanded playlist under the intent's filename.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}		
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; a null playlist or an empty filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio251805_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the load finishes without being cancelled or failing and within
	 * the max age; any other outcome returns null and leaves the reason in status (STALE,
	 * ERROR_LOADING or NOT_FOUND), while a cancelled load leaves status at LOADING for the caller
	 * to change.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		final Context context = this;
		long lastModified;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The current time is taken before loading, and age is this time minus the
				// loader's timestamp: with the 24-hour limit, a file stamped 25 hours earlier
				// gives 90,000,000 > 86,400,000 and is STALE, and a future timestamp gives a
				// negative age and is also STALE.
				lastModified = System.currentTimeMillis();
				playlistLoader.load(context, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = lastModified - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(context);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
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
	 * Writes through a new loader that wraps the playlist and becomes playlistLoader; because
	 * status is then SAVING, onDestroy does not cancel it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sends the current status name, so the caller must set the failure status first; the filename
	 * and the playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Radio251805_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the playlist as current before sending, so a receiver calling getCurrentPlaylist gets
	 * it; the intent itself carries only the ID.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Radio251805_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Radio251805_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * As with the expanded broadcast, the playlist becomes current before receivers are told.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Radio251805_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Radio251805_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field is updated first, then the value is written with commit, which is synchronous, so
	 * readStatus sees the change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(STATUS_PREFS_KEY, status);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
