/*
 * Runs playlist loading, expanding and saving as queued background work, started by intents whose
 * action picks the job and whose extras carry a file name, resource ids or a maximum age. Each job
 * moves a status through PlaylistStatus values. The status is kept in a volatile field and in
 * shared preferences, so other components can poll it through the static isLoading, isExpanding
 * and isSaving helpers. Results go out as local broadcasts, while the playlist itself is held in a
 * static field that a load fills, an expand replaces and a save reads. A cancel intent acts in
 * onStartCommand, before it reaches the queue, by flagging the running loader and expander.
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

public class Shoutcastradio_1627142155_763fcc8680_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand, on the main
	 * thread, read it; broadcastError and the not-loaded broadcast report whatever value it holds
	 * at send time.
	 */
	private volatile PlaylistStatus 			status = PlaylistStatus.UNKNOWN;
	static final String 				PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager";
	static final String 				STATUS_KEY = "STATUS";

	/**
	 * Used for both loading and saving, so it points at whichever of those jobs ran last;
	 * onDestroy relies on the status to tell them apart.
	 */
	private volatile Playlist.PlaylistLoader 	loader;
	private volatile Playlist.PlaylistBuilder 	expander;
	/**
	 * Set by a cancel intent and never cleared here, so once true every later load or expand
	 * handled by the same service instance ends as cancelled.
	 */
	private volatile boolean 			cancelled;	
	/**
	 * Static so the playlist outlives a single run of the service, which stops itself once its
	 * queue is empty; a save with no prior load or expand finds null and reports ERROR_SAVING.
	 */
	private static Playlist 			loadedPlaylist;
	
	private LocalBroadcastManager 	broadcastManager;
	
	/* Actions for examining and affecting playlists */
	static final String					LOAD_ACTION 		= "com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.action.LOAD";	
	static final String					EXPAND_ACTION 		= "com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.action.EXPAND";
	static final String					CANCEL_ACTION 		= "com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.action.CANCEL";
	static final String					SAVE_ACTION 		= "com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.action.SAVE";

	/* Actions for notifying clients when playlist operations are completed */
	static final String 				PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
	static final String 				PLAYLIST_LOADED 	= "com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	static final String 				PLAYLIST_EXPANDED 	= "com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
	static final String 				PLAYLIST_SAVED 		= "com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
	static final String 				ERROR_ACTION 		= "com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.ERROR"; 

	/* Extras for actions */
	static final String					FILENAME_EXTRA 		= "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";	
	/**
	 * These four extras each carry the id of a string array resource; the expand job reads one
	 * array per extra and passes all four together to the builder.
	 */
	static final String					FILES_RES_EXTRA 	= "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";	
	static final String					TITLES_RES_EXTRA 	= "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";	
	static final String					DESCRIPTIONS_RES_EXTRA 	= "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	static final String					TRACK_TYPES_RES_EXTRA 	= "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	static final String					MAX_AGE_MILLISECS_EXTRA 	= "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	static final String					SAVE_AFTER_EXPANDING_EXTRA 	= "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	static final String					STATUS_EXTRA 		= "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
	static final String					PLAYLIST_ID_EXTRA 	= "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";	

	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent carries no max-age
	 * extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	public Shoutcastradio_1627142155_763fcc8680_PlaylistManager() {
		super("Shoutcastradio_1627142155_763fcc8680_PlaylistManager");
	}

	/**
	 * The max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Shoutcastradio_1627142155_763fcc8680_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
		return intent;		
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * loader leaves the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A zero or negative limit accepts any age, and a negative age, meaning a
					// timestamp later than now, counts as stale. Example: limit 86,400,000 and age
					// 90,000,000 gives STALE and a null result.
					if (maxAgeMillisecs > 0
						&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Lets callers outside the service read the last status written by setStatus; with nothing
	 * stored it returns UNKNOWN, and a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String code = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(code); 
		}
		return status;
	}
	
	/**
	 * PREFS_NAME plus a dot begins every action and broadcast name declared above, though not the
	 * extra keys, so callers can match those names by prefix.
	 */
	public static String getActionPrefix() {
		return Shoutcastradio_1627142155_763fcc8680_PlaylistManager.PREFS_NAME + ".";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Only a non-null playlist with a non-empty name reaches the save. Those failing cases, and an
	 * IOException, fall through to ERROR_SAVING and an error broadcast with the name, while
	 * success returns early after the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null /* id */);		
	}

	/**
	 * Commits synchronously so a status poll made right after this call sees the new value; it
	 * must run before broadcastError, which copies the current status into its intent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent startedIntent = new Intent();
		startedIntent.setAction(PLAYLIST_SAVED);
		startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		startedIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(startedIntent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {		
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent startedIntent = new Intent();
		startedIntent.setAction(ERROR_ACTION);
		startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		startedIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) { startedIntent.putExtra(FILENAME_EXTRA, filename);	}
		if (playlistId != null) { startedIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId); }
		broadcastManager.sendBroadcast(startedIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, and isSaving also counts it, since an expand may end with
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) 
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) 
			|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is also used for saving, so a save in progress is left to finish; the
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			// don't cancel saving
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService delivers these one at a time on its worker thread, so jobs never overlap,
	 * while cancel flags can arrive meanwhile from onStartCommand on the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename, playlistId;
		long	maxAgeMillisecs;
		if (intent != null) {
			action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Set first so pollers see LOADING even when the file name check below fails at
				// once.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(FILENAME_EXTRA);
				maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null /* playlist ID */);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any of the three cancel marks turns the result into CANCELLED_LOADING,
				// overwriting whatever loadPlaylist set.
				if (!cancelled
					&& (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
					// The status extra tells receivers why the load gave nothing: STALE,
					// NOT_FOUND or ERROR_LOADING.
					if (playlist == null) {
			            Intent startedIntent = new Intent();
			            startedIntent.setAction(PLAYLIST_NOT_LOADED);
			            startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            startedIntent.putExtra(STATUS_EXTRA, status.name());
			            startedIntent.putExtra(FILENAME_EXTRA, filename);
			            broadcastManager.sendBroadcast(startedIntent);
					}
					else {
						if (playlist != null) {
							Intent startedIntent = new Intent();
							startedIntent.setAction(PLAYLIST_LOADED);
				            startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The playlist itself is kept in the static field, not in the intent;
				            // receivers get only its id and fetch the playlist with
				            // getLoadedPlaylist.
				            setLoadedPlaylist(playlist);
				            startedIntent.putExtra(FILENAME_EXTRA, filename);
				            startedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
				            broadcastManager.sendBroadcast(startedIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null /* playlist ID */);		
				}				
			}
			
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever the last load or expand left in the static field;
				// with none there it fails before reading any extras.
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /* filename */, null /* playlist ID */);
					return;
				}
				
				// A missing extra yields 0, which names no resource, so getStringArray would
				// throw; callers need to supply all four ids.
				int filesResId 			= intent.getIntExtra(FILES_RES_EXTRA, 0);
				int titlesResId 		= intent.getIntExtra(TITLES_RES_EXTRA, 0);
				int descriptionsResId 	= intent.getIntExtra(DESCRIPTIONS_RES_EXTRA, 0);
				int typesResId 			= intent.getIntExtra(TRACK_TYPES_RES_EXTRA, 0);
				filename = intent.getStringExtra(FILENAME_EXTRA);
				// Only the empty string is excluded here, so a null name with the flag set still
				// tries to save; savePlaylist then reports ERROR_SAVING after the EXPANDED
				// broadcast has gone out.
				boolean saveAfterExpanding = 
					!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null /* filename */, playlist.id /* ID */);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId); 
							String[] titles = resources.getStringArray(titlesResId); 
							String[] descriptions = resources.getStringArray(descriptionsResId); 
							String[] types = resources.getStringArray(typesResId); 
							expander.description 	= playlist.description;
							expander.author 		= playlist.author;
							expander.link 		= playlist.link;
							expander.imageUrl 		= playlist.imageUrl;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				// Checked after building, so a cancel that arrived while tracks were being added
				// wins over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null /* filename */, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
		            if (expandedPlaylist != null) {
		            	Intent startedIntent = new Intent();
		            	startedIntent.setAction(PLAYLIST_EXPANDED);
		            	startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Replacing the stored playlist means a later SAVE action writes the
		            	// expanded version.
		            	setLoadedPlaylist(expandedPlaylist);
		            	startedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
		            	broadcastManager.sendBroadcast(startedIntent);
		            }
		            if (saveAfterExpanding) {
		            	savePlaylist(expandedPlaylist, filename);
		            }
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /* filename */, playlist.id /* ID */);
				}
			}
				
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(FILENAME_EXTRA);
				// savePlaylist sets SAVING again and handles a null playlist or name itself.
				savePlaylist(loadedPlaylist, filename);
			}
				
			else if (CANCEL_ACTION.equals(action)) {
				// no op
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job already in
	 * progress instead of waiting behind it; the intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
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
