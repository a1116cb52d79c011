package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 * 
 */
public class Radio251813_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance, which is destroyed once its queue is
	 * empty, for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	
	/**
	 * constructor
	 */
	public Radio251813_PlaylistManager() {
		super("Radio251813_PlaylistManager");
	}
	
	/**
	 * intent to load playlist
	 * 
	 * @param c context
	 * @param fileName filename
	 * @return intent
	 */
	/*package*/ static Intent createLoadIntent(final Context c, final String fileName) {

		// create load intent
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, c, Radio251813_PlaylistManager.class); 
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName); // name of file
		// Intents built elsewhere without this extra get a one-day limit from onHandleIntent
		// instead.
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // max age of previously saved playlist, 0 = no age limit
		return intent;
	}
	
	/**
	 * load playlist file
	 * 
	 * @param fileName name of file
	 * @param maxAgeMillisecs maximum age in milliseconds
	 * @return playlist or null
	 */
	private Playlist loadPlaylistFile(final String fileName, final long maxAgeMillisecs) {

		// create loader
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		Playlist playlist = null;

		try {
			// load playlist file
			long timestamp = System.currentTimeMillis();
			loader.load(this, fileName);
			// Builds only when the loader reports neither done nor failed; otherwise null is
			// returned, and the caller's status stays LOADING when done or becomes ERROR_LOADING
			// when failed. Example: now 10000, saved 4000, elapsed 6000, so stale when
			// maxAgeMillisecs is 5000.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// get elapsed time
				long elapsed = timestamp - loader.timestamp;
				// a positive maximum age that is exceeded, or a stored timestamp in the future, makes the content stale...
				if (maxAgeMillisecs > 0L && (elapsed < 0L || elapsed > maxAgeMillisecs)) {
					// ...so it is not used
					setStatus(PlaylistStatus.STALE);
				} else {
					// build playlist
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// hand loaded playlist to audio service
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// Must stay ahead of the IOException catch, which would otherwise swallow this
			// subclass and fail to compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null when stale, not found, failed, or when the loader was done or failed without an
		// exception.
		return playlist;
	}
	
	/**
	 * get playlist status
	 * 
	 * @param c context
	 * @return playlist status
	 */
	/*package*/ static PlaylistStatus getStatus(final ContextWrapper c) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// get saved status
		SharedPreferences prefs = c.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		// The preferences file name is the action prefix without its trailing dot, and must match
		// putStatus.
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored name matches no current PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	/**
	 * get action prefix
	 * 
	 * @return string
	 */
	public static String getActionPrefix() {
	
		// Keep the trailing dot: action names are appended to it, and the preferences name strips
		// the last character.
		return "com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.";
	}
	
	/**
	 * set current playlist
	 * 
	 * @param playlist playlist
	 */
	/*package*/ static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * save playlist
	 * 
	 * @param playlist playlist to save
	 * @param fileName path of file to save
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		
		boolean error = false;
		// A null playlist or a null or empty filename writes nothing and ends in ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName)) error = true;
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// create loader for specified playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// save playlist to file
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// broadcast with filename
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		// The status is set before broadcasting because broadcastError reads the status field.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * set status
	 * 
	 * @param status status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first; broadcasts read it. It is also persisted so static queries
		// from other components see it.
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * broadcast playlist saved
	 *
	 * @param fileName file
	 */
	private void broadcastPlaylistSaved(final String fileName) {

		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName); // name of file
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * put status in shared preferences
	 * 
	 * @param key key
	 * @param status status
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// put
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * broadcast error
	 * 
	 * @param fileName file
	 * @param playlistId playlist id
	 */
	private void broadcastError(final String fileName, final String playlistId) {

		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers set the status first.
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name()); // status
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName); // name of file
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlistId); // original playlist's unique id
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * get current playlist (if any)
	 * 
	 * @return playlist
	 */
	/*package*/ static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * is playlist expanding?
	 * 
	 * @param c context
	 * @return result
	 */
	/*package*/ static boolean isExpanding(final ContextWrapper c) {
		
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * is playlist loading or expanding?
	 * @param c context
	 * @return result
	 */
	/*package*/ static boolean isLoadingOrExpanding(final ContextWrapper c) {
		
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * is playlist saving or expanding?
	 * @param c context
	 * @return result
	 */
	/*package*/ static boolean isSavingOrExpanding(final ContextWrapper c) {
		
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		// Every broadcast relies on this; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * destroy service
	 */
	@Override
	public void onDestroy() {
		
	    // A loader in use for saving is not marked cancelled; a running builder is cancelled in
	    // every case.
	    if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isRunning() || loader.isPending())) {
	    		// set loader state as cancelled
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    }
	    if (builder != null && (builder.isRunning() || builder.isPending())) {
	    	builder.cancel();
	    }
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent == null) return;
		final String action = intent.getAction();
		
		// LOAD
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// load playlist specified by LOAD action

			// broadcast loading
			setStatus(PlaylistStatus.LOADING);
			
			// get filename
			String fileName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");

			// get maximum age...
			long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			// check parameters
			if (fileName == null || "".equals(fileName)) {
				// broadcast error
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			// Also replaces the loader field. The cancel check below runs after the load, so a
			// playlist already handed to AudioService is still reported as CANCELLED_LOADING and
			// not kept as current.
			Playlist playlist = loadPlaylistFile(fileName, maxAgeMilliseconds);

			// check if cancelled
			if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
				// broadcast cancel
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			// if succes...
			if (playlist != null) {
				// broadcast loaded
				if (playlist != null) {
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // keep loaded playlist as current playlist
				    currentPlaylist = playlist;
				    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName); // name of file
				    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id); // original playlist's unique id
					// currentPlaylist is replaced before sending, so receivers calling
					// getCurrentPlaylist see the loaded playlist.
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// broadcast not loaded
			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
			    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name()); // status
			    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName); // name of file
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}

		// EXPAND
		if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			// expand playlist specified by EXPAND action

			// broadcast expanding
			setStatus(PlaylistStatus.EXPANDING);

			// start with original playlist
			Playlist originalPlaylist = currentPlaylist;
			// Expanding needs a current playlist from an earlier LOAD or setCurrentPlaylist.
			if (originalPlaylist == null) {
				// broadcast error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String originalPlaylistId = originalPlaylist.id;

			// get array resource id's
			int filesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist playlist = null;
            
            // check if cancelled
            if (cancelled) {
				// broadcast cancel
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// The expanded playlist keeps the original id and title; link, description,
					// author and image url are copied below.
					builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
					if (builder != null) {
						// get content
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(typesResId);

						// add extra details
						builder.link = originalPlaylist.link;
						builder.description = originalPlaylist.description;
						builder.author = originalPlaylist.author;
						builder.imageUrl = originalPlaylist.imageUrl;

						// build playlist using entries
						playlist = builder.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
			
			// Catches a CANCEL handled on the main thread while entries were being added;
			// currentPlaylist stays unchanged.
			if (builder != null && builder.isCancelled()) {
				// broadcast cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			
			// if successful...
			if (playlist != null) {
				// AudioService is told about the expanded playlist.
				setStatus(PlaylistStatus.EXPANDED);
				// notify audio service
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					// broadcast expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// keep expanded playlist as current playlist
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id); // playlist's unique id
					// currentPlaylist is already the expanded playlist when receivers get this.
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// if also option to save after expanding...
				if (saveAfterExpanding) {
					// save playlist
					savePlaylist(playlist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// broadcast error
				broadcastError(null, originalPlaylistId);
			}
			return;
		}

		// SAVE
		if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// save the current playlist as specified by SAVE action parameters
			setStatus(PlaylistStatus.SAVING);
			// save current playlist (if any)
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME"));
			return;
		}

		// CANCEL
		if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
			return;
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

	    if (intent != null) {
	        final String action = intent.getAction();
	        // Runs on the main thread before the intent is queued, so it can stop a load or
	        // expansion still running on the worker thread. The flag is never reset in this
	        // instance.
	        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
	        	// cancel loading
	        	cancelled = true;
				if (loader != null) {
					// set loader state as cancelled
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					// cancel expanding
					builder.cancel();
				}
				// close service
	        	stopSelf();
	        }
	    }

		// Queues the intent for onHandleIntent; CANCEL arrives there too and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
