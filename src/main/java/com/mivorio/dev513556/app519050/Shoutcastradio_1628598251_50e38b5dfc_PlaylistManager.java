/*
 * Loads a saved playlist file, expands the current playlist from string-array resources and saves
 * it, handling one queued intent at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus through setStatus, both in a field and in private SharedPreferences, so the
 * static helpers such as getStatus and isExpanding can read progress from other components.
 * Results go out as local broadcasts. The static currentPlaylist links the actions: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it out. CANCEL is caught in onStartCommand on the
 * main thread, which cancels the active loader or builder while a job may still be running.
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

public class Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager extends IntentService {
	/**
	 * The max age is set to 0, which loadPlaylist treats as never expiring, so a file loaded
	 * through this intent is never rejected as stale. Without this extra, onHandleIntent would
	 * fall back to 86400000 ms.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the status last committed by setStatus, so it works from any Context even when the
	 * service is not running. If nothing has been stored yet, it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SP_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Replaces the playlist that later EXPAND and SAVE intents act on. The field is not volatile
	 * or synchronized.
	 */
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	private final static String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_ITEMS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SP_FILE = "com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives any single service instance. LOAD and EXPAND overwrite it only on
	 * success.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never reset, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status is not SAVING. An active expansion
		// is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. After cancel,
	 * status stays as the caller left it; after failure it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the age is measured from the start of loading.
				// For example, a timestamp of 1000 and a now of 5000 give an age of 4000, which is
				// fresh under the default 86400000. A timestamp later than now gives a negative
				// age, which counts as stale unless the max age is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// a non-positive max age means the saved playlist never expires
					if (maxAgeMillis <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillis)) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				p = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	private void savePlaylist(final Playlist p, final String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces the field, so a CANCEL or onDestroy that arrives during the save
		// targets this loader.
		loader = new Playlist.PlaylistLoader(p);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field feeds the EXTRA_STATUS values in the broadcasts, while the preference feeds
	 * getStatus. commit writes synchronously on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(SP_KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}	

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the failure kind only from this status, so every caller runs setStatus
		// before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager() {
		super("Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true from the start of the job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist p = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading returns and takes priority over the
				// result. A cancelled builder from an earlier expansion also counts. In that case
				// currentPlaylist is not updated and no loaded broadcast is sent.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p != null) {
					if (p != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						currentPlaylist = p;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					return;
				}
				else {
					final Intent notloadedIntent = new Intent();
					notloadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					notloadedIntent.putExtra(EXTRA_STATUS, status.name());
					notloadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notloadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist from an earlier LOAD or setCurrentPlaylist.
				// Without one, the action ends with ERROR_EXPANDING.
				Playlist p = currentPlaylist;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = p.id;
				// The caller must supply all four resource ids. The default 0 is not a valid id,
				// and getStringArray throws Resources.NotFoundException for it.
				int itemsResId = intent.getIntExtra(EXTRA_ITEMS_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still passes this check, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(p.id, p.name);
						if (expander != null) {
							String[] items = res.getStringArray(itemsResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// These are copied so the expanded playlist keeps the original's link,
							// author, description and image url.
							expander.link = p.link;
							expander.author = p.author;
							expander.description = p.description;
							expander.imageUrl = p.imageUrl;
							expanded = expander.addTracks(items, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Only the builder's own cancelled state is checked here, so a cancel that arrives
				// after building has finished is not seen.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, and then currentPlaylist is replaced, so a later
					// SAVE writes the expanded tracks.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						// Saving overwrites EXPANDED with SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the playlist and filename are checked. savePlaylist sets it
				// again after those checks pass.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
		// running job at once instead of waiting behind it. super still queues the CANCEL intent,
		// and onHandleIntent ignores it. stopSelf then ends the service, which leads to onDestroy.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
