/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each job's outcome goes out as a
 * local broadcast and is also kept as a status, both in a field and in shared preferences. LOAD
 * and EXPAND store their result in a static current playlist, which EXPAND and SAVE later read. A
 * CANCEL intent is handled in onStartCommand on the main thread, so it can flag the loader and
 * builder that a running job holds. Static helpers read the saved status, so other components can
 * check progress without a service instance.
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

public class Shoutcastradio_1627155374_03e8c6432f_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives a service instance that is destroyed between requests; it
	 * is replaced only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent and checked after a load and before an expand; nothing in this class
	 * clears it for the life of the instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Its name is the EXTRA_STATUS value in error and not-loaded broadcasts, so it must be set
	 * before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.";

	static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
	static final String DEFAULT_CATEGORY = "android.intent.category.DEFAULT";

	static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";

	public Shoutcastradio_1627155374_03e8c6432f_PlaylistManager() {
		super("Shoutcastradio_1627155374_03e8c6432f_PlaylistManager");
	}

	// Builds an intent that loads the playlist from the given file
	// regardless of its age (max age 0 disables the age check).
	static Intent buildLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Keeps the field and the saved preference in step, so readStatus in other components sees the
	 * same value the broadcasts report.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastError(String path, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(DEFAULT_CATEGORY);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (path != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, path);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// commit writes synchronously, so the new status is already stored when setStatus returns.
		final SharedPreferences sharedPreferences = getSharedPreferences(getPrefsKey(), MODE_PRIVATE);

		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String path) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(DEFAULT_CATEGORY);
		broadcastIntent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void savePlaylist(Playlist playlist, String path) {
		// Covers SAVE or EXPAND arriving with no playlist, or with a null or empty path; the error
		// broadcast carries whatever path was given.
		if ((playlist == null) || (path == null) || ("".equals(path))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field so a cancel can reach it; onDestroy leaves the loader
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(path);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
			}
		}
	}

	private Playlist loadPlaylist(String path, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the load and compared with the loader's timestamp. Example: with a
				// max age of 86400000 and a loader timestamp 90000000 ms earlier, the difference
				// is over the limit, so the status becomes STALE and null is returned. A negative
				// difference is also STALE unless the max age is 0 or less.
				final long timestamp = System.currentTimeMillis();
				loader.load(this, path);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long differenceMilliseconds = timestamp - loader.timestamp;

					if ((maxAgeMilliseconds <= 0) || ((differenceMilliseconds >= 0) && (differenceMilliseconds <= maxAgeMilliseconds))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this; Android runs onCreate before any onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the max age is 86400000 ms (24 hours); buildLoadIntent passes 0,
				// which skips the age check.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((path != null) && (!"".equals(path))) {
					final Playlist playlist = loadPlaylist(path, maxAgeMilliseconds);

					// The cancel check comes first, so a cancelled run reports CANCELLED_LOADING
					// even when a playlist came back. The expander check can see a builder left
					// over from an earlier EXPAND in the same instance.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					} else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(DEFAULT_CATEGORY);
						// Assigned before the broadcast, so receivers that call getCurrentPlaylist
						// get this playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, path);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(DEFAULT_CATEGORY);
						// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can decide whether to refetch.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, path);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local copy, so a setCurrentPlaylist call during the build cannot swap the
				// source playlist partway through.
				final Playlist currentPlaylist = Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.currentPlaylist;
				String playlistId = null;

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Each id should name a string-array resource; a missing extra yields 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePath = intent.getStringExtra(EXTRA_FILENAME);
					// A null path passes the empty-string test when the flag is set; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					final boolean save = ((!"".equals(savePath)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// The new builder keeps the current playlist's id and name, and copies
							// its metadata, so only the tracks come from the resources.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The builder may have been cancelled from onStartCommand while build ran;
					// that takes priority over any playlist it returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast new playlist
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(DEFAULT_CATEGORY);
							// Replaced before sending, so receivers reading getCurrentPlaylist see
							// the expanded playlist.
							Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (save) {
							// Runs after the expanded broadcast, so listeners get EXPANDED first
							// and then either SAVED or an error.
							savePlaylist(playlist, savePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If there is no current playlist, savePlaylist replaces this status with
				// ERROR_SAVING at once.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
		// while the worker is still busy. The intent is still passed to super and queued, but
		// onHandleIntent ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Asks the service to stop; onDestroy then cancels any loader or builder that is still
			// pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so an in-progress file write is allowed to
		// finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Both saveStatus and readStatus use this name, so they read and write the same preferences
	 * file.
	 */
	private static String getPrefsKey() {
		return ACTION_PREFIX + "PlaylistManager";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the saved status rather than the field, so any context can call them
	 * without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(getPrefsKey(), MODE_PRIVATE);

		if ((sharedPreferences != null) && (sharedPreferences.contains(
			"STATUS"))) {
			// A stored string that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Shared by this service's action and broadcast names, so callers can match intents by prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}
}
