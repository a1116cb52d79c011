/*
 * Runs playlist work on a background worker thread: it loads a playlist file, expands the current
 * playlist with tracks from string-array resources, and saves it, reporting each outcome as a
 * local broadcast. onHandleIntent dispatches on the intent action. LOAD and EXPAND replace the
 * static currentPlaylist, and EXPAND and SAVE read it, so that field is the state passed between
 * successive intents. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences under "STATUS", where the static getStatus helpers read it. Cancellation
 * arrives on the main thread through onStartCommand, which flags the loader, the expander and the
 * cancelled field that the worker checks.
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

public class Radio263607_PlaylistManager extends IntentService {

	public Radio263607_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Radio263607_PlaylistManager");

	}

	/**
	 * Actions are built on getActionPrefix, so ACTION_LOAD reads
	 * "...Radio263607.PlaylistManager.action.LOAD", while the extras below use a separate prefix.
	 */
	private static final String ACTION_PLAYLIST = getActionPrefix() + "action.";
	public static final String ACTION_LOAD = ACTION_PLAYLIST + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PLAYLIST + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PLAYLIST + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PLAYLIST + "CANCEL";

	private static final String EXTRA_PLAYLIST = "com.mivorio.dev513556.app519050.PlaylistManager.extra.";

	public static final String EXTRA_STATUS = EXTRA_PLAYLIST + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PLAYLIST + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PLAYLIST + "FILENAME";

	// broadcasts
	private static final String BROADCAST_PLAYLIST = getActionPrefix() + "broadcast.";
	public static final String PLAYLIST_LOADED = BROADCAST_PLAYLIST + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PLAYLIST + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_PLAYLIST + "PLAYLIST_SAVED";
	public static final String ERROR = BROADCAST_PLAYLIST + "ERROR";

	// loading settings
	private static final String EXTRA_LOADSET = EXTRA_PLAYLIST + "";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_LOADSET + "MAX_AGE_MILLISECS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default maximum age when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long ONE_DAY = 24L * 60L * 60L * 1000L;

	// expanding settings
	private static final String EXTRA_RESIDS = EXTRA_PLAYLIST + "";
	/**
	 * Ids of string-array resources read during EXPAND, in parallel with each other; an absent
	 * extra becomes 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_RESIDS + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_RESIDS + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_RESIDS + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_RESIDS + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_RESIDS + "SAVE_AFTER_EXPANDING";

	// ------------------------------------

	static Intent createLoadIntent(Context context, String playlistFile) {
		// Explicit intent aimed at this service; a max age of 0 turns off the age check, since
		// loadPlaylist only tests age when maxAgeMillis is positive.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio263607_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// HANDLER METHODS FOR LOADING, EXPANDING AND SAVING PLAYLISTS
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy used for broadcast extras; setStatus also persists it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, in onStartCommand on a CANCEL intent; onHandleIntent checks it before
	 * and after the work.
	 */
	private volatile boolean cancelled;

	/**
	 * Loads a playlist from disk into memory. If maxAgeMillis is positive and the file is older than maxAgeMillis then it won't be loaded and loadPlaylist() returns null. If no
	 * such file (or any other error) the loadPlaylist() returns null.
	 *
	 * @param fileName
	 * @param maxAgeMillis
	 * @return a Playlist, or null if we couldn't load a Playlist for any reason (file not found, loaded file was too old, etc.).
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The time is taken before loading, so the age is measured against when the request
			// began.
			final long now = System.currentTimeMillis();
			loader.load(this, fileName);
			// A cancelled or failed load returns null; only a failed one sets ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: with a file timestamp two days old and maxAgeMillis of ONE_DAY, age is
			// 172,800,000 > 86,400,000, so the status becomes STALE and null is returned; a
			// timestamp in the future (negative age) is also treated as stale.
			final long age = now - loader.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told of the new playlist before the caller broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			// A missing file gets its own NOT_FOUND status, which the PLAYLIST_NOT_LOADED
			// broadcast carries.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Saves a playlist into a stored playlist file
	 *
	 * @param savedPlaylist
	 * @param savedFileName
	 */
	private void savePlaylist(Playlist savedPlaylist, String savedFileName) {

		// A null playlist or a null or empty file name skips straight to the ERROR_SAVING path
		// below.
		if (savedPlaylist != null && savedFileName != null && !"".equals(savedFileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(savedPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, savedFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(savedFileName);
				// Returning here keeps a successful save from also sending the error broadcast.
				return;
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		// Reached on invalid arguments or on an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savedFileName, null);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status already in the field, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @param savedFileName
	 */
	private void broadcastPlaylistSaved(String savedFileName) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, savedFileName);
		broadcastManager.sendBroadcast(intent);
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// END OF PLAYLIST HANDLER METHODS
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Saves the current playlist action status through the application preferences
	 *
	 * @param key
	 * @param playlistStatus
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		// The preferences file is named after the action prefix without its trailing dot;
		// getStatus must build the same name to read it back.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			editor.putString(key, playlistStatus.name());
			// commit writes synchronously, so the new status is stored before the worker moves on.
			editor.commit();
		}
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus("STATUS", status);
	}

	/**
	 * @return the prefix of this service's actions and broadcasts
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev513556.app519050.Radio263607.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio263607_PlaylistManager.currentPlaylist = playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Stored values come from setStatus via name(), so valueOf maps them back to
			// constants; with no "STATUS" key the result stays UNKNOWN.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// SERVICE LIFECYCLE METHODS
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up here because every broadcast method uses it, and onCreate runs before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist plLoader;
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true during the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without the extra falls back to ONE_DAY; createLoadIntent always
				// passes 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				if (playlistFile == null || "".equals(playlistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
					return;
				}

				final Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);
				// Any of three cancellation signals overrides the load result, including a cancel
				// that arrived while loadPlaylist was running.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
				if (playlist == null) {
					// broadcast that the playlist was not loaded
					Intent notLoaded = new Intent();
					notLoaded.setAction(PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, playlistFile);
					broadcastManager.sendBroadcast(notLoaded);
				} else {
					// IF WE HAVE ONE, BROADCAST THE PLAYLIST AS LOADED:
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load, so a failed or stale
						// load keeps the previous playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Expansion starts from whatever LOAD or an earlier EXPAND left in
				// currentPlaylist; with none it fails at once.
				plLoader = currentPlaylist;
				if (plLoader == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = plLoader.id;

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name disables saving; a null name passes through, and savePlaylist then
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(saveFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// BUILD THE NEW PLAYLIST
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plLoader.id);
					return;
				} else if (plLoader != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the source playlist's id and name, and the lines below
						// copy its author, description, link and image.
						expander = new Playlist.PlaylistBuilder(plLoader.id, plLoader.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);

							// init playlist attrs:
							expander.author = plLoader.author;
							expander.description = plLoader.description;
							expander.link = plLoader.link;
							expander.imageUrl = plLoader.imageUrl;

							// build it:
							result = expander.addTracks(files, titles, descs, types).build();
						}
					}
				}
				// A builder cancelled by onStartCommand or onDestroy during build reports
				// CANCELLED_EXPANDING, with the id of the playlist that was being expanded.
				if (expander != null && expander.isCancelled()) {
					// broadcast that the operation was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				if (result == null) {
					// broadcast that the operation failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else {
					// IF WE HAVE ONE, BROADCAST THE NEW PLAYLIST:
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the PLAYLIST_EXPANDED
					// broadcast goes out.
					AudioService.onPlaylistExpanded(result);
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// The save runs after the expanded broadcast and sends its own
						// PLAYLIST_SAVED or ERROR broadcast.
						savePlaylist(result, saveFileName);
					}
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				// SAVING is stored even when savePlaylist will reject its arguments and switch to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), saveFilename);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
				return;
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader in use for a save is left alone; otherwise a running or pending loader is
		// marked CANCELLED through its state field.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				// The builder is stopped through cancel(), and the worker then sees isCancelled()
				// and reports CANCELLED_EXPANDING.
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread as soon as the intent arrives, before it is queued, so
			// a cancel takes effect while the worker is still busy.
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		// The superclass queues every intent, CANCEL included, for onHandleIntent, which ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
