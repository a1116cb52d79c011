/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which keeps
 * the current PlaylistStatus both in a field and in SharedPreferences, so the static helpers can
 * query progress from other components without binding. The static lastPlaylist carries a playlist
 * between requests: a load fills it, an expand reads it and replaces it, and a save writes it out.
 * A cancel request is handled on the main thread in onStartCommand by setting a flag and stopping
 * the active loader or builder.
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

public class Radio262675_PlaylistManager extends IntentService {
	/**
	 * Used only for the action names; the extra keys below use their own fixed prefix instead.
	 */
	public static final String getPrefix() { return "com.mivorio.dev513556.app519050.Radio262675." + "PlaylistManager."; }

	/**
	 * Requests handled by this service; CANCEL is acted on in onStartCommand, and no branch of
	 * onHandleIntent matches it.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Result broadcasts, sent only through LocalBroadcastManager, so only receivers registered
	 * with it in this process get them.
	 */
	public static final String ACTION_LOAD_COMPLETE = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_LOAD_ERROR = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPAND_COMPLETE = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SAVE_COMPLETE = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays for an expand; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 *  Loads, expands and saves playlists on a background thread and reports the results
	 *  through local broadcasts.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because it is written on the worker thread and read on the main thread in
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so it holds for every later request handled by
	 * this service instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The same field holds the loader for loads and for saves, so onDestroy and cancel act on
	 * whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;



	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age, unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio262675_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the value written by persistStatus and returns UNKNOWN if nothing was stored; valueOf
	 * throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev513556.app519050.Radio262675.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}



	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each helper reads the stored status again, so it reflects the last setStatus call in any
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	public Radio262675_PlaylistManager() {
		super("Radio262675_PlaylistManager");
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when no save is in progress, so an interrupted save is
		// not reported as cancelled; a running or pending builder is always cancelled.
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isRunning() || loader.isPending() ) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( builder != null && ( builder.isRunning() || builder.isPending() ) ) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can interrupt a job still
			// running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;

				// Stop the current job right away; the cancel request arrives here before it is queued
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if ( builder != null ) {
					builder.cancel();
				}

				stopSelf();
			}
		}
		// Every intent, including a cancel, still goes to the superclass and is queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError(filename, null);
				} else {
					// This is the expensive part
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// The builder may be left over from an earlier expand, so a cancelled expand
					// also makes this load report CANCELLED_LOADING.
					if (cancelRequested || ( loader != null && loader.isCancelled() ) || ( builder != null && builder.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError(filename, null);
					} else {
						// loadPlaylist returns a playlist only on the FRESH path.
						if (playlist != null) {
							// Cache the loaded playlist in memory and announce it
							if ( playlist != null ) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( ACTION_LOAD_COMPLETE );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								lastPlaylist = playlist;	// Update in-memory cache
								broadcastIntent.putExtra( EXTRA_FILENAME, filename );
								broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
								localBroadcastManager.sendBroadcast( broadcastIntent );
							}
						} else {
							// Playlist is null without a cancel, so EXTRA_STATUS carries whatever
							// loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( ACTION_LOAD_ERROR );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							localBroadcastManager.sendBroadcast( broadcastIntent );
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus( PlaylistStatus.EXPANDING );
				// A local copy keeps one reference even if another call replaces the static field
				// during the expand.
				final Playlist currentPlaylist = lastPlaylist;
				if ( currentPlaylist == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError(null, null);
				} else {
					final String playlistId = currentPlaylist.id;

					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not exist, including a missing extra read as 0.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedList = null;
					// A cancel that arrived before this request was handled skips building
					// altogether.
					if (cancelRequested) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.name );
							if ( builder != null ) {
								final String[] files = resources.getStringArray(filesArrayId);
								final String[] titles = resources.getStringArray(titlesArrayId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								builder.link = currentPlaylist.link;
								builder.author = currentPlaylist.author;
								builder.description = currentPlaylist.description;
								builder.imageUrl = currentPlaylist.imageUrl;
								expandedList = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The first branch keeps a cancel that was already broadcast from being
					// reported a second time.
					if ( status == PlaylistStatus.CANCELLED_EXPANDING ) {
						// The cancellation has already been reported above
					} else if ( builder != null && builder.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError(null, playlistId);
					} else if (expandedList != null) {
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService gets the expanded list before the broadcast goes out and
						// before lastPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedList);
						if ( expandedList != null ) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( ACTION_EXPAND_COMPLETE );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							lastPlaylist = expandedList;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedList.id );
							localBroadcastManager.sendBroadcast( broadcastIntent );
						}
						// The save runs on the same thread and moves the status on from EXPANDED
						// to SAVING, then to SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ) {
							savePlaylist(expandedList, filename);
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds; if it is null the save reports ERROR_SAVING.
				savePlaylist( lastPlaylist, filename );
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loads without cancel or failure and is recent enough; in
	 * every other case it returns null and leaves the reason in status. The time is taken before
	 * loading, so age is measured from the start of the request. For example, with a timestamp
	 * 1000 ms before now and a one-day limit, ageMillis is 1000 and the result is FRESH. A
	 * timestamp in the future gives a negative age, which counts as STALE unless maxAgeMillis is 0
	 * or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that is cancelled but has not failed reaches neither branch, so the
				// status stays LOADING.
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					long ageMillis = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				} else if ( loader.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError(filename, null);
		} else {
			setStatus( PlaylistStatus.SAVING );
			// Replacing the field means onDestroy sees the save loader, which it leaves alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null ) {
				try {
					loader.save(this, filename);
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
				} catch (IOException e) {
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field is set before the write to preferences, so broadcastError right after this call
	 * sends the new status.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		persistStatus("STATUS", stat);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_SAVE_COMPLETE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status name comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String pid) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (pid != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, pid);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Uses the same preferences file and key as getStoredStatus; commit writes synchronously on
	 * the calling thread.
	 */
	private void persistStatus(String name, PlaylistStatus stat) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev513556.app519050.Radio262675.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * Being static, the cached playlist outlives each service instance for as long as the process
	 * runs.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

}
