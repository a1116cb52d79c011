/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports progress
 * through a status kept in private SharedPreferences and through local broadcasts. The intent
 * action picks the branch in onHandleIntent. A load stores its result in the static
 * sharedPlaylist; a later expand reads and replaces it, and a save writes it to a file. Cancel
 * requests reach onStartCommand on the main thread, which flags the current loader and builder
 * while the worker may still be using them. Static helpers read the stored status so other
 * components can ask whether work is in progress.
 */
package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1607610125_8e909a6752_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the last status under the key "STATUS". getStatus reads it and
     * setStatus writes it, so the value outlives this service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager";

	private static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.action.CANCEL";

	// Cancels the intent handler...
	private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. broadcastError, the NOT_LOADED broadcast and onDestroy
     * read it; setStatus keeps it in step with the stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it survives across service instances. A successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
	 * a service on a separate handler thread.
	 * <p/>
	 */
	public Shoutcastradio_1607610125_8e909a6752_PlaylistManager() {
		super("Shoutcastradio_1607610125_8e909a6752_PlaylistManager");
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // STATIC METHODS
	public static String getPrefix() {
		return "com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.";
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Shoutcastradio_1607610125_8e909a6752_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only applies it when
	 * maxAgeMilliSecs > 0. Intents without this extra fall back to one day in onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1607610125_8e909a6752_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
	 * an expand runs.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. valueOf expects the exact
     * constant name that putStatus stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return status;
		if (prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled, since every broadcast in onHandleIntent and the
		// helpers goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; buildLoadIntent
				// always sets 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips loading and reports ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Any of the three cancel signals discards the result, because a cancel can
					// arrive on the main thread while loadPlaylist is running.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {

						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// sharedPlaylist changes only on a successful load, which gives a
								// later expand its input.
								Shoutcastradio_1607610125_8e909a6752_PlaylistManager.sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Unable to load the playlist...
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point status holds loadPlaylist's outcome: STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}


					} else {
						// Load cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else {
				// Expand works on whatever sharedPlaylist holds. If nothing has been loaded, it
				// reports ERROR_EXPANDING with no filename or id.
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist originalPlaylist = sharedPlaylist;
					if (originalPlaylist != null) {
						final String playlistId = originalPlaylist.id;
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving needs the flag and a non-empty name. A null filename passes this
						// test, but savePlaylist then rejects it and reports ERROR_SAVING.
						final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						Playlist expandedPlaylist = null;
						// Handles a cancel that arrived before this intent was reached: the method
						// returns before any builder is made.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						} else if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in a field so onStartCommand and onDestroy can cancel it
								// while addTracks runs on this thread.
								builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
								if (builder != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Metadata is copied from the loaded playlist. The tracks come
									// only from the four parallel resource arrays.
									builder.description = originalPlaylist.description;
									builder.imageUrl = originalPlaylist.imageUrl;
									builder.author = originalPlaylist.author;
									builder.link = originalPlaylist.link;

									expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}

						// Expanding may have been cancelled in the meantime
						if (builder != null && builder.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (expandedPlaylist != null) {
							// The order is: status EXPANDED, then AudioService is told, then the
							// broadcast, then the optional save. The save moves the status on to
							// SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Shoutcastradio_1607610125_8e909a6752_PlaylistManager.sharedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Save the playlist
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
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
					// savePlaylist sets SAVING again itself. If sharedPlaylist is null, it ends in
					// ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				} else if (ACTION_CANCEL.equals(action)) {
					// Do nothing, really... the action of receiving the intent is enough to cancel the task...
				}
			}
		}
	}

	/**
	 * Shared between the worker thread and main-thread callbacks. They are volatile so cancel
	 * writes from onStartCommand and onDestroy are seen by the worker.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Updates the field and the stored preference together, so broadcasts and getStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		// commit writes synchronously, so a getStatus call from elsewhere sees the new value once
		// this returns.
		editor.commit();
	}

	/**
	 * Returns a playlist only in the FRESH case. Example: with maxAge 86400000 and a timestamp two
	 * days old, age 172800000 exceeds maxAge, so the status is STALE and the result is null. A
	 * timestamp in the future gives a negative age, which is also STALE. If the load is cancelled
	 * without failing, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing to return
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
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
	 * Replaces the loader field with one wrapping the playlist. Every path that does not reach the
	 * return falls through to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					// Broadcast the completion of the saving
					broadcastSaved(filename);
					// Skips the error tail after a successful save.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs this on the main thread when a request arrives, so a cancel reaches
		// the in-flight work at once. The cancel intent still goes to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Tell the other threads that they've been cancelled...
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null) builder.cancel();
				// Asks the service to stop. It is destroyed once the worker finishes its current
				// intent.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Tell the other threads that they've been cancelled...
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) builder.cancel();
		}
		super.onDestroy();
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Shoutcastradio_1607610125_8e909a6752_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which failure happened, such as CANCELLED_LOADING,
		// ERROR_EXPANDING or ERROR_SAVING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
