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
 * An IntentService that loads, expands and saves radio playlists.
 */
public class Radio251687_PlaylistManager extends IntentService {

	/** The loader. */
	private volatile Playlist.PlaylistLoader loader;

	/** The expander. */
	private volatile Playlist.PlaylistBuilder expander;

	/** The status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/** The cancelled. */
	private volatile boolean cancelled;

	/** The current playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Constructs a new <code>PlaylistManager</code>.
	 */
	public Radio251687_PlaylistManager() {
		// The name passed to the superclass is the name of the worker thread on which
		// onHandleIntent runs, one queued intent at a time.
		super("Radio251687_PlaylistManager");
	}

	/**
	 * Creates an intent to start loading a playlist, accepting any age.
	 *
	 * @param context the context
	 * @param filename the filename
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns the age check in loadPlaylist off, so any saved copy loads however
		// old it is.
		final Intent intent = new Intent(context, Radio251687_PlaylistManager.class);
		intent.setAction(Radio251687_PlaylistManager.ACTION_LOAD);
		intent.putExtra(Radio251687_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio251687_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Handles the ACTION_LOAD intent to load a playlist.
	 */
	private Playlist loadPlaylist(String fromFile, long maxAgeMillis) {
		// Returns null when the file is stale, missing or unreadable, or when the loader reports
		// cancelled or failed. A cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The request time is taken before open, so time spent opening the file does not
				// count toward the playlist's age.
				final long requestTime = System.currentTimeMillis();
				loader.load(this, fromFile);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = requestTime - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. For example,
					// with a max age of 86,400,000 ms, a file 25 hours old has an age of
					// 90,000,000 ms and is STALE, so no playlist is returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
		return playlist;
	}

	/**
	 * Gets the status of the playlist manager.
	 *
	 * @param context the context
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREF_STATUS)) {
				final String statusStr = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * Gets the action prefix.
	 * 
	 * This is the prefix of the Playlist Manager action and broadcast names.
	 *
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// currentPlaylist is static, so it outlives any single service instance and is shared with
		// every caller.
		Radio251687_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Handles the ACTION_SAVE intent to save the current playlist.
	 *
	 * @param toFile the to file
	 */
	private void savePlaylist(Playlist playlist, String toFile) {
		// A null playlist, a null file name or an empty file name falls through to ERROR_SAVING
		// below.
		if (playlist != null && toFile != null && !"".equals(toFile)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, toFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(toFile);
				// Returning here skips the error status and error broadcast at the end.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(toFile, null);
	}

	/**
	 * Sets the status of the playlist manager and writes it to shared
	 * preferences.
	 *
	 * @param status the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is kept in this field and also persisted. broadcastError reads the field, so
		// set the status before broadcasting an error.
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Checks if the currently loaded playlist is expanding.
	 *
	 * @param context the context
	 * @return true, if is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist is loading or expanding.
	 *
	 * @param context the context
	 * @return true, if is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist is saving or expanding.
	 *
	 * @param context the context
	 * @return true, if is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Broadcasts playlist saved notification.
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the status to shared preferences.
	 *
	 * The status is saved in order to share with activities.
	 *
	 * @param title the preference key
	 * @param status the status to save
	 */
	private void saveStatus(String title, PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(title, status.name());
				// commit writes synchronously, so the saved status can be read by other components
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error notification.
	 *
	 * @param filename the filename
	 * @param playlistId the playlist id
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status was set last, so callers set the error or cancel
		// status first.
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
	 * Gets the currently loaded or expanded playlist.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Service lifecycle methods.

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left running and is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// An ACTION_CANCEL intent has already taken effect in onStartCommand, so its branch
			// here does nothing.
			if (ACTION_LOAD.equals(action)) {
				// Action: Load playlist
				setStatus(PlaylistStatus.LOADING);
				final String fromFile = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the max age defaults to 24 hours (86,400,000 ms).
				// createLoadIntent always sends 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (fromFile != null && !"".equals(fromFile)) {
					final Playlist playlist = loadPlaylist(fromFile, maxAgeMillisecs);
					// cancelled is never reset in this class, so after one cancel every later load
					// in this instance reports CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fromFile, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers that
								// call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fromFile);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains why nothing loaded, for example STALE or
							// NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fromFile);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fromFile, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Action: Expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist unexpanded = currentPlaylist;
				String unexpandedId = null;
				if (unexpanded != null) {
					unexpandedId = unexpanded.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing resource id extra yields 0, which is never a valid resource id and
				// makes getStringArray throw.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackInfoResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String savePlaylistToFile = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this check. savePlaylist then reports it as
				// ERROR_SAVING.
				final boolean savePlaylist = !"".equals(savePlaylistToFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;

				if (cancelled) {
					// Cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
					return;
				} else if (unexpanded != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);
						if (expander != null) {
							// Read the file names, titles, descriptions and track types from resources
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackInfoResId);
							expander.description = unexpanded.description;
							expander.author = unexpanded.author;
							expander.imageUrl = unexpanded.imageUrl;
							expander.link = unexpanded.link;

							// Build the expanded playlist from the resource arrays.
							expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may have been cancelled from onStartCommand while build was
				// running. In that case the result is discarded.
				if (expander != null && expander.isCancelled()) {
					// Cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the unexpanded one before the broadcast,
						// so receivers read the expanded playlist.
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving happens only after the EXPANDED broadcast, so listeners are told
					// about the expansion before the status moves to SAVING.
					if (savePlaylist) {
						savePlaylist(expanded, savePlaylistToFile);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Action: Save playlist
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String toFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, toFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// Action: Cancel
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A cancel therefore
		// stops work that is already running, instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// Tell the loader to stop.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancel intent is still passed on and queued below, where onHandleIntent ignores
			// it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** The name of the shared preferences file holding the status. */
	private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager";

	/** The shared preferences key of the status. */
	private static final String PREF_STATUS = "STATUS";

	/** The Constant ACTION_LOAD. */
	private static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.action.LOAD";

	/** The Constant ACTION_EXPAND. */
	private static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.action.EXPAND";

	/** The Constant ACTION_SAVE. */
	private static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.action.SAVE";

	/** The Constant ACTION_CANCEL. */
	private static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.action.CANCEL";

	/** The Constant EXTRA_FILENAME. */
	private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";

	/** The Constant EXTRA_STATUS. */
	private static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";

	/** The Constant EXTRA_FILES_RES_ID. */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";

	/** The Constant EXTRA_TITLES_RES_ID. */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";

	/** The Constant EXTRA_DESCRIPTIONS_RES_ID. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** The Constant EXTRA_TRACK_TYPES_RES_ID. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** The Constant EXTRA_PLAYLIST_ID. */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";

	/** The Constant EXTRA_SAVE_AFTER_EXPANDING. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The Constant BROADCAST_PLAYLIST_LOADED. */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** The Constant BROADCAST_PLAYLIST_EXPANDED. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** The Constant BROADCAST_PLAYLIST_NOT_LOADED. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** The Constant BROADCAST_PLAYLIST_SAVED. */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** The Constant BROADCAST_ACTION_ERROR. */
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.ERROR";

	/** The Constant EXTRA_MAX_AGE_MILLISECS. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
