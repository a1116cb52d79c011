/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file, rejects it if
 * it is older than a maximum age, and stores the result in the static currentPlaylist. An EXPAND
 * rebuilds currentPlaylist with tracks from string-array resources and can then save it, and a
 * SAVE writes currentPlaylist to a file, so both need a prior load or a setCurrentPlaylist call.
 * Every status change goes through setStatus, which keeps it in a volatile field and in shared
 * preferences, where the static helpers read it. CANCEL is acted on in onStartCommand, on the main
 * thread, while other work may still be running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Shoutcastradio_1588248484_666342c542_PlaylistManager extends IntentService {

	/**
	 * Also names the shared-preferences file that holds the persisted status.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager";

	private static final String PREFIX = PACKAGE_NAME + ".";

	// Extras use a shorter prefix than the actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	/**
	 * Error broadcasts carry EXTRA_STATUS with the status name set just before, plus the file name
	 * or playlist id when known.
	 */
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Shared by every instance and by static callers; written on the worker thread by LOAD and
	 * EXPAND and directly by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Hold the running builder and loader so onStartCommand and onDestroy can cancel them from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Shoutcastradio_1588248484_666342c542_PlaylistManager() {
		super("Shoutcastradio_1588248484_666342c542_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {

		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1588248484_666342c542_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {

		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		Playlist playlist = null;

		try {

			// Taken before loading, so the time spent reading the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();

			loader.load(this, fileName);

			// A cancelled load returns null without changing status; onHandleIntent then sees the
			// cancelled loader and reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Example: with maxAgeMilliSecs 86400000 and a saved timestamp 90000000 ms before now,
			// age is 90000000, above the limit, so status becomes STALE and null is returned; a
			// timestamp later than now gives a negative age and is also STALE.
			long age = now - loader.timestamp;

			if ((maxAgeMilliSecs > 0L) && ((age < 0L) || (age > maxAgeMilliSecs))) {

				setStatus(PlaylistStatus.STALE);
				return (playlist);
			}

			// Only a playlist that passed the age check becomes FRESH and is handed to
			// AudioService.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {

			// A missing file becomes NOT_FOUND and other I/O errors become ERROR_LOADING; both
			// return null.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {

			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return (playlist);
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);

		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	public static String getPackagePrefix() {
		return PACKAGE_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Shoutcastradio_1588248484_666342c542_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Ends as SAVED with a saved broadcast, or as ERROR_SAVING with an error broadcast when
	 * playlist is null, fileName is null or empty, or the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		boolean saved = true;

		if ((playlist != null) && (fileName != null) && (!("".equals(fileName)))) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a cancel arriving now targets this save loader, while
			// onDestroy skips that cancel when status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {

				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} catch (IOException e) {

				e.printStackTrace();
				saved = false;
			}

		} else {
			saved = false;
		}

		if (!saved) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Callers must call this before broadcastError, because the error broadcast reads the status
	 * field.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		putStatus("STATUS", playlistStatus);
	}

	private void broadcastSaved(String fileName) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String valueItem, PlaylistStatus value) {

		SharedPreferences sharedPreferences = this.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}

		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}

		editor.putString(valueItem, value.name());
		// commit writes synchronously, so readStatus sees the new status as soon as this returns.
		editor.commit();
	}

	private void broadcastError(String fileName, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(Shoutcastradio_1588248484_666342c542_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Shoutcastradio_1588248484_666342c542_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status rather than the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast on the worker thread uses it, and onCreate runs
		// before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A running loader is cancelled unless a save is in progress; a running expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlist;

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to this default age limit only when the extra is absent;
				// createLoadIntent always sets 0.
				long defaultTimeThresholdMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((fileName == null) || "".equals(fileName)) {
					// No filename provided
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				playlist = loadPlaylist(fileName, defaultTimeThresholdMillis);

				// Cancellation is checked before the result, so a cancelled run reports
				// CANCELLED_LOADING even if a playlist came back.
				if ((cancelled) || ((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist == null) {

					// Covers NOT_FOUND, STALE and ERROR_LOADING; the status extra tells receivers
					// which one it was.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

					broadcaster.sendBroadcast(broadcastIntent);
				} else {

					if (playlist != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is updated before the broadcast, so receivers can read
						// it through getCurrentPlaylist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(Shoutcastradio_1588248484_666342c542_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename = null;

				playlist = null;
				String playlistId = null;

				Resources resources = null;

				Playlist oldPlaylist = getCurrentPlaylist();

				// Expanding needs a playlist already loaded or set; without one it fails at once
				// with no file name or id.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				playlistId = oldPlaylist.id;

				boolean saveAfterExpanding = false;

				// A missing resource id extra reads as 0, and getStringArray throws
				// Resources.NotFoundException for it, so all four must be supplied.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving; a null filename keeps the flag, and
				// savePlaylist then fails with ERROR_SAVING.
				boolean safe = ("".equals(filename) ? false : true);

				saveAfterExpanding = (safe ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if ((resources = getResources()) != null) {

					// The rebuilt playlist keeps the old id and name and copies the description,
					// link, image URL and author from the old one.
					expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

					if (expander != null) {

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.description = oldPlaylist.description;
						expander.link = oldPlaylist.link;
						expander.imageUrl = oldPlaylist.imageUrl;
						expander.author = oldPlaylist.author;

						playlist = expander.addTracks(files, titles, descriptions,
											  trackTypes).build();
					}
				}

				// A cancel that lands while the playlist is being built wins over a finished
				// result.
				if ((expander != null) && expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified with the expanded playlist before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the expanded broadcast, so status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again; a null currentPlaylist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				savePlaylist(playlist, intent.getStringExtra(Shoutcastradio_1588248484_666342c542_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			// onStartCommand runs on the main thread before the intent is queued for the worker,
			// so the flag and the cancel calls reach a load or expand that is already running. The
			// intent is still passed to super, and onHandleIntent does nothing for it.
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

		return super.onStartCommand(intent, flags, startId);
	}
}
