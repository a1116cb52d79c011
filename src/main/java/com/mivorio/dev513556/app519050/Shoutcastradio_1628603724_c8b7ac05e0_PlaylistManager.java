/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action, and every
 * branch records a PlaylistStatus through setStatus. That status is kept both in a field and in
 * shared preferences, so other components can poll it with readStatus, isLoading, isSaving and
 * isExpanding. A successful load or expansion is stored in the static currentPlaylist, which later
 * expand and save requests read, so an expand or save only has input after a load has succeeded.
 * Cancellation arrives through onStartCommand on the main thread, which flags the loader or
 * expander while onHandleIntent is still busy with earlier work.
 */
package com.mivorio.dev513556.app519050;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev513556.app519050.Playlist.PlaylistBuilder;
import com.mivorio.dev513556.app519050.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager extends IntentService {
	/**
	 * Only action and broadcast names use this prefix, and so does getPrefix; extra keys use the
	 * shorter prefix below, so they cannot be built from getPrefix.
	 */
	private static final String C_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.";
	
	public static String getPrefix() {
		return C_PREFIX;
	}

	public static final String ACTION_LOAD = C_PREFIX + "action.LOAD";

	public static final String PLAYLIST_LOADED = C_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String PLAYLIST_NOT_LOADED = C_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_EXPAND = C_PREFIX + "action.EXPAND";

	public static final String PLAYLIST_EXPANDED = C_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE = C_PREFIX + "action.SAVE";

	public static final String PLAYLIST_SAVED = C_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String ACTION_CANCEL = C_PREFIX + "action.CANCEL";

	public static final String ERROR = C_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file that holds the single "STATUS" key written by saveStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager";

	public Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager() {
		super(Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Volatile because onHandleIntent writes it on the worker thread, while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by every load and every save, so a cancel always flags the most recent loader.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistBuilder expander;

	/**
	 * Set only by ACTION_CANCEL and never cleared in this class.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * the getter and setter.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a playlist of any age; without this extra,
		// onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A
	 * cancelled loader leaves the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					// For example, with maxAgeMillis 86400000 and a file stamped two hours
					// earlier, playlistAge is 7200000, which is within range, so the playlist is
					// fresh. A timestamp in the future gives a negative age, which counts as stale
					// unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, but currentPlaylist is set only later by
						// onHandleIntent and only if no cancellation is detected.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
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
		return p;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored name must match a PlaylistStatus constant, because valueOf throws
			// otherwise.
			storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so during an expansion all
		// three is-methods return true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save runs, loader holds the save loader, so it is not flagged here.
		if (status != PlaylistStatus.SAVING) {
			// Mark a loader that is still running as cancelled.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is written before the filename is checked, so an empty filename still
				// passes through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Cancellation may arrive from the main thread during the load. It wins even
					// when pl is non-null, and an expander left over from an earlier expansion in
					// this instance is also checked.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(PLAYLIST_LOADED);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadCastIntent.putExtra(EXTRA_FILENAME, filename);
							broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadCastIntent);
						}
					} else {
						Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// By this point loadPlaylist has usually left STALE, NOT_FOUND or
						// ERROR_LOADING, which tells receivers why no playlist arrived.
						broadCastIntent.putExtra(EXTRA_STATUS, status.name());
						broadCastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadCastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				Playlist expanded = null;
				String expandedPlaylistId = null;
				// Expansion starts from the static playlist, so it needs an earlier successful
				// load in this process.
				pl = currentPlaylist;
				if (pl != null) {
					expandedPlaylistId = pl.id;
					// All four array resource IDs must be supplied, because the default 0 names no
					// resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAs = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra (null) passes the empty-string check, and
					// savePlaylist then reports ERROR_SAVING for it.
					boolean saveAfterExpanding = !"".equals(saveAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before this point skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the loaded playlist's id and name and copies its
							// metadata, so the expanded playlist replaces it under the same id.
							expander = new PlaylistBuilder(pl.id, pl.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = pl.author;
								expander.description = pl.description;
								expander.link = pl.link;
								expander.imageUrl = pl.imageUrl;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// expander.cancel, called from onStartCommand or onDestroy while addTracks or
					// build runs, is detected here.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						pl = expanded;
						if (pl != null) {
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(PLAYLIST_EXPANDED);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = pl;
							broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadCastIntent);
						}
						if (saveAfterExpanding) {
							// Runs on the same worker thread, so the status goes EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(pl, saveAs);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					// With no current playlist, expandedPlaylistId is still null, so this error
					// broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Empty because 'ACTION_CANCEL' is handled in 'onStartCommand'.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the flags are set while
		// onHandleIntent may be busy. The cancel intent still reaches onHandleIntent through
		// super, where it does nothing.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// that is still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes the field first so broadcastError reads the new value. commit writes synchronously,
	 * so readStatus elsewhere sees the change at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist pl, String saveAs) {
		boolean success = false;
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (pl != null && saveAs != null && !"".equals(saveAs)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the load loader, so a cancel during the save flags this
			// one.
			loader = new PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, saveAs);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(saveAs);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAs, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so every caller calls setStatus before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
