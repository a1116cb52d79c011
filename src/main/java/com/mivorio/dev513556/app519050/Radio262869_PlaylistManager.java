/*
 * Runs playlist jobs on a worker thread: loading a playlist file, rebuilding the current playlist
 * with tracks taken from string-array resources, saving it, and cancelling. Each job records its
 * progress as a PlaylistStatus, held both in a volatile field and in private shared preferences,
 * so the static isLoading, isExpanding and readStatus helpers can query it from outside the
 * service. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name. The loaded or expanded playlist is kept in a static field that expand and save read, so
 * those jobs depend on an earlier load or setCurrentPlaylist call.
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
 * As an IntentService, start intents are queued and handled one at a time by onHandleIntent on a
 * single worker thread, while onStartCommand and onDestroy run on the main thread; the volatile
 * fields below carry state between those threads.
 */
public class Radio262869_PlaylistManager extends IntentService {

	//--------------------------- constants ---------------------------
	
	private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Radio262869.PlaylistManager";
	/**
	 * Preferences key under which setStatus stores the status enum's name and readStatus reads it
	 * back.
	 */
	private static final String STATUS = "STATUS";
	
	public static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.";
	
	/** Broadcast sent if the playlist is loaded (or reloaded) successfully.
	 *   Extras:
	 *     FILENAME - the playlist filename
	 *     PLAYLIST_ID - the playlist id
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** Broadcast sent if the playlist file could not be loaded.
	 *   Extras:
	 *     STATUS - PlaylistStatus
	 *     FILENAME - the playlist filename
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast sent if the playlist tracks have been expanded.
	 *   Extras:
	 *     PLAYLIST_ID - the playlist id
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast sent if the playlist has been saved.
	 *   Extras:
	 *     FILENAME - the playlist filename
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Broadcast sent when an error occurs loading, expanding or saving.
	 *   Extras:
	 *     STATUS - PlaylistStatus 
	 *     FILENAME - if STATUS is related to loading or saving
	 *     PLAYLIST_ID - if STATUS is related to expanding
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.ERROR";
	
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.action.LOAD";
	
	public static final String ACTION_EXPAND_TRACKS = "com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";

	//--------------------------- extra fields ------------------------

	private static Playlist currentPlaylist;
	
	/**
	 * Broadcasts read this field for EXTRA_STATUS, so every error path calls setStatus before
	 * broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so a cancel only reaches the loader of the job
	 * currently running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and never cleared, so any later load or expand handled by the same
	 * service instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which runs before any intent is delivered, so the broadcast helpers
	 * can use it without a null check.
	 */
	private LocalBroadcastManager broadcaster;
	
	//--------------------------- class methods -----------------------
	
	static Intent createLoadIntent(Context ctx, String filename) {
		// The explicit component means only this service receives the intent, whatever the action
		// string.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Radio262869_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the staleness check in loadPlaylist, which only applies when
		// maxPlaylistAge is above zero, so loads started through this helper accept a playlist of
		// any age.
		long maxAgeMillis = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * EXPANDING also counts as loading, so callers see one busy state across a load followed by an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx); 
		return status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Reads the status persisted by setStatus; with no stored value, for example before any job
	 * has run, it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
	    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null && settings.contains(STATUS))
	    	return PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
	    return PlaylistStatus.UNKNOWN;
	}
	
	//--------------------------- constructors ------------------------

	public Radio262869_PlaylistManager() {
		// The name given to IntentService labels its worker thread.
		super("Radio262869_PlaylistManager");
	}
	
	//--------------------------- private methods ---------------------
	
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing filename or no playlist fails at once with ERROR_SAVING; the error
		// broadcast then carries only the status, plus the filename if it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			// can't save - calling error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) // World must have ended
			return;
		try {
			loader.save(this, filename);
			// SAVED is recorded before the broadcast so a receiver that calls readStatus already
			// sees the finished state.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory value used for broadcasts and the persisted copy used by the static
	 * status checks.
	 */
	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		putStatus(STATUS, newValue);
		return;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
	    intent.setAction(Radio262869_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio262869_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null) {
	    	
		    SharedPreferences.Editor settingsEditor = settings.edit();
		    if (settingsEditor != null) {
		    	
		    	settingsEditor.putString(key, value.name());
		    	// commit writes the value synchronously, so the new status is stored before the
		    	// next step of the job runs.
		    	settingsEditor.commit();
		    }
	    }
	}
	
	private void broadcastError(String filenameToBroadcast,
								String playlistIdToBroadcast) {
		Intent intent = new Intent();
	    intent.setAction(Radio262869_PlaylistManager.BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so the caller must set the error status first.
		intent.putExtra(Radio262869_PlaylistManager.EXTRA_STATUS, status.name());
		if (filenameToBroadcast != null)
			intent.putExtra(Radio262869_PlaylistManager.EXTRA_FILENAME, filenameToBroadcast);
		if (playlistIdToBroadcast != null)
			intent.putExtra(Radio262869_PlaylistManager.EXTRA_PLAYLIST_ID, playlistIdToBroadcast);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Returns null when the playlist is stale, failed, cancelled or not readable. For a cancelled
	 * load the status is left as the caller set it; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		PlaylistStatus errorStatus;
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) // World must have ended
			return null;
		try {
			// The time is taken before loading, so the time spent reading the file does not add to
			// the playlist's age.
			long timeNow = System.currentTimeMillis();
			loader.load(this, filename);
			
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// is the playlist too old?
				long playlistAgeMillis = timeNow - loader.timestamp;
				// Example: with the default max age of 86400000 ms and a file timestamp 25 hours
				// old, the age is 90000000 ms, which exceeds the limit, so the status becomes
				// STALE and null is returned; a timestamp later than now gives a negative age and
				// is also treated as stale.
				if (maxPlaylistAge > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxPlaylistAge)) {	
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told about the new playlist before the loaded broadcast goes out
				// from onHandleIntent.
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
			return playlist;
			
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
			
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(errorStatus);
		return playlist;
	}
	
	//--------------------------- public methods ----------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		return;
	}
	
	@Override
    public void onDestroy() {
		// Cancel anything that's happening - except during saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel(); 
		}
		
		super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Sets LOADING first so the static isLoading check reports the job while it runs.
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// ---
				if (filename == null || "".equals(filename)) {
					// can't load - calling error
					// should only happen if app is in a bad state when this service was called
	 				setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
				
				// Checked after loading, so a cancel that arrived during the load wins even when a
				// playlist was returned.
				if ((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent intentb = new Intent();
						intentb.setAction(BROADCAST_PLAYLIST_LOADED);
						intentb.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast so receivers calling
						// getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						intentb.putExtra(EXTRA_FILENAME, filename);
						intentb.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intentb);
					}

				} else {
					Intent intentb = new Intent();
					intentb.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentb.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING, as set
					// by loadPlaylist.
					intentb.putExtra(EXTRA_STATUS, status.name());
					intentb.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intentb);
				}
				
			} else if (ACTION_EXPAND_TRACKS.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field and keeps the playlist as it was before
				// expanding.
				final Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist == null) {
					// should only happen if app is in a bad state when this service was called
	 				setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	 				return;
				}
				// Captured so error broadcasts name the playlist being expanded even after the
				// static playlist could be replaced.
				String preExpansionPlaylistId = currentPlaylist.id;
				
				/// --- Get extras
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving; a null filename still reads the extra, and
				// if saving is requested savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename))
						? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// --- 
				
				Playlist expandedPlaylist = null;
				PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
				
				// A cancel received before this job started ends it before any resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					String[] files, titles, descriptions, trackTypes;
					Resources res = getResources();
					if (res != null) {
						// The builder keeps the current playlist's id and name, then copies its
						// link, author, image URL and description, so the expanded playlist
						// differs only in the tracks added from the four string arrays.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							
							Playlist.PlaylistBuilder builder = expander;
							builder.link = currentPlaylist.link;
							builder.author = currentPlaylist.author;
							builder.imageUrl = currentPlaylist.imageUrl;
							builder.description = currentPlaylist.description;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after building, so a cancel that reached the builder overrides any
				// playlist it returned.
				if ((this.expander != null && this.expander.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, preExpansionPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {					
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before setCurrentPlaylist
					// runs.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent intentb = new Intent();
						intentb.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentb.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the expanded broadcast, so
						// receivers read the expanded version.
						setCurrentPlaylist(expandedPlaylist);
						intentb.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(intentb);
					}
					
					if (saveAfterExpanding) {
						// Saving runs on the same worker thread after the expanded broadcast, so
						// receivers learn of the expansion before the save finishes.
						savePlaylist(expandedPlaylist, filename);
					}
					
				} else {
					setStatus(errorStatus);
					broadcastError(null, preExpansionPlaylistId);
				}
				
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				// savePlaylist sets SAVING again, or ERROR_SAVING if no playlist is loaded or the
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);				
				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
			final String action = intent.getAction();
			// A cancel is acted on here, on the main thread, because onHandleIntent would only see
			// it after the current job finished; it flags the service and any running loader or
			// builder, then asks the service to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
	    }
	    // The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
	    return super.onStartCommand(intent,flags,startId);
	}

}
