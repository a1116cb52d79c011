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
 * IntentService that loads, expands and saves the shared current playlist one Intent at a time on
 * its worker thread. Each step's status goes to private preferences, and each result goes out as a
 * local broadcast.
 */
public class Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager extends IntentService {

	static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.";
	/** Prefix of the Intent extra names. */
	static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";
	/** Action to load a playlist. */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Action to expand the current playlist from string array resources. */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Action to save the current playlist to file. */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Action to cancel loading a playlist. */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** Indicates that playlist loading is complete. */
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Indicates that playlist expansion is complete. */
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Indicates that playlist saving is complete. */
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Indicates that an error occurred loading, expanding or saving a playlist. */
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/** Name of Intent extra for the playlist file name. */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** Name of Intent extra for the max age of a local file before it should be refreshed. */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** Name of Intent extra for the current PlaylistStatus. */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String PREF_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so other components in the same process can read it after this service stops. It
	 * changes only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing clears it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistBuilder expander; 
	private LocalBroadcastManager broadcastManager;

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader created for a save is not marked cancelled here, so stopping the service does
		// not interrupt a save. Only loads and expansions are cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because the worker thread is busy with the
		// request being cancelled. The Intent still reaches super, so it is also queued, and
		// onHandleIntent ignores it as an unmatched action.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Assemble an Intent to load a playlist from local storage, using default settings.
	 * @param filename File path of a locally stored playlist.
	 * @return Intent to load a playlist from local storage with max age set to 0.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a stored file of any
		// age is accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the status of the current playlist that was last saved by the PlaylistManager.
	 * @param ctx Any context (activity or service) from the client process.
	 * @return PlaylistStatus code, or UNKNOWN if the status has not been saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Indicates whether we are expanding the current playlist.
	 * @param ctx Any context (activity or service) from the client process.
	 * @return True if status is PlaylistStatus.EXPANDING, otherwise False.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether we are loading a playlist or expanding the currently loaded playlist.
	 * @param ctx Any context (activity or service) from the client process.
	 * @return True if status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING, otherwise False.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether we are expanding the current playlist or saving it to file.
	 * @param ctx Any context (activity or service) from the client process.
	 * @return True if status is PlaylistStatus.EXPANDING or PlaylistStatus.SAVING, otherwise False.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager() {
		super("Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms = 24 * 60 * 60 * 1000. It applies only when the extra is absent;
			// createLoadIntent always sends 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
			if(filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading returns, so a cancelled load reports
				// CANCELLED_LOADING even when a playlist was read.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist != null) {
					if(playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so that receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// error loading playlist
					Intent broadcast = new Intent();
					// EXTRA_STATUS carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on a snapshot of the current playlist. With none loaded it reports
			// ERROR_EXPANDING.
			final Playlist sourcePlaylist = currentPlaylist;
			String playlistId = null;
			if(sourcePlaylist != null) {
				playlistId = sourcePlaylist.id;
				// Missing extras default to 0, and getStringArray throws
				// Resources.NotFoundException for an id with no string-array resource.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null one passes this test, and savePlaylist
				// then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist playlist = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if(sourcePlaylist != null) {
					Resources res = getResources();
					if(res != null) {
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if(expander != null) {
							// use original playlist data
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// These fields are copied by hand so the expanded playlist keeps the
							// source's ids, icon and stream prefix.
							expander.link = sourcePlaylist.link;
							expander.author = sourcePlaylist.author;
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if(this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, which also becomes currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if(saveAfterExpanding) {
						// Runs on the same thread after the expanded broadcast, so the status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist sourcePlaylist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(sourcePlaylist, filename);
		}
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. No status is set for a cancel; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus status = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Age is measured from before the load starts.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					// With maxAge 86400000, a file saved 25 hours earlier has age 90000000 and is
					// STALE. A timestamp in the future gives a negative age and is also STALE. A
					// maxAge of 0 or less accepts everything.
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						status = PlaylistStatus.STALE;
						setStatus(status);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					status = PlaylistStatus.FRESH;
					setStatus(status);
					AudioService.onPlaylistLoaded(playlist);
					
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch(FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if(status != null) {
				setStatus(status);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist sourcePlaylist, final String filename) {
		if(sourcePlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A save reuses the loader field, which is why onDestroy checks for SAVING before
			// cancelling the loader.
			loader = new Playlist.PlaylistLoader(sourcePlaylist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets and saves the current status of the PlaylistManager.
	 * @param status PlaylistStatus enum value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit blocks until the write finishes, which happens here on the worker thread.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are each added only when non-null, so receivers must handle either
	 * one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
}
