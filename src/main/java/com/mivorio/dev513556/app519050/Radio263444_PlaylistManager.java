package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. Each status step is stored in shared preferences so other components can read it through
 * readStatus, and results go out as local broadcasts.
 */
public class Radio263444_PlaylistManager extends IntentService {

	// Current playlist
	private static Playlist currentPlaylist = null;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
	 * them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader 	loader;
	private volatile Playlist.PlaylistBuilder 	expander;

	/**
	 * Only ever set to true here. Once a CANCEL arrives, every later LOAD or EXPAND handled by
	 * this instance reports as cancelled.
	 */
	private volatile boolean			cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * In-memory copy of the last status. broadcastError reads it for the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*
	 * Constructor
	 */
    public Radio263444_PlaylistManager() {
        super("Radio263444_PlaylistManager");
    }

	/*
	 * createLoadIntent - creates an external intent to load a playlist
	 */
    static Intent createLoadIntent(Context context, String inputFile) {

    	// This action string must match the one tested in onHandleIntent.
    	Intent result = new Intent("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.action.LOAD", 
    								null, context, Radio263444_PlaylistManager.class);

    	result.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", inputFile);
    	// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
    	// extra defaults to one day instead.
    	result.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
    	
    	return result;
    }

	/*
	 * loadPlaylist - loads a playlist from a file
	 */
	private Playlist loadPlaylist(String inputFile, long maxAge) { 

		// Create a new current playlist loader
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		// Returns a playlist only on success. If the loader is cancelled, null comes back with no
		// status change, so status stays LOADING; if it has failed, status becomes ERROR_LOADING.
		Playlist playlist = null;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		try {
			
			// Load the file
			long now = System.currentTimeMillis();
			
			// now was read before this call, so a slow load does not add to the computed age.
			loader.load(this, inputFile);
			
			// If we were cancelled, or the loader failed, just return
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return playlist;

			// Expired means too old and no longer relevant.
			long age = now - loader.timestamp;
			// A maxAge of 0 or less skips this check. A timestamp in the future gives a negative
			// age and also counts as stale. Example: maxAge 86400000 and a timestamp 90000000 ms
			// before now gives age 90000000, which is over the limit, so STALE.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// Parse it
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// Now hand the playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);

			return playlist;

		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND without a stack trace, unlike other I/O
			// errors.
			result = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			// Log the exception
			e.printStackTrace();
			result = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(result);

		return playlist;
	}
	

    /*
     * readStatus - reads and returns the saved status
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	
    	// Same preferences file and key as storeStatus.
    	SharedPreferences sp = wrapper.getSharedPreferences("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager", Context.MODE_PRIVATE);
    	// Only a stored value is parsed. valueOf throws IllegalArgumentException if the stored
    	// string is not a PlaylistStatus constant name.
    	if (sp != null && sp.contains("STATUS")) {
    		String sstatus = sp.getString("STATUS", result.name());
    		result = PlaylistStatus.valueOf(sstatus);
    	}
    	
    	return result;
    }
    
    
	/*
	 * getActionPrefix
	 */
	public static String getActionPrefix() {
		// Prefix of the action and broadcast strings. Extra keys use a different prefix without
		// Radio263444, so this does not cover them.
		return "com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.";
	}

	
	/*
	 * setCurrentPlaylist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the value is shared by every instance and by callers outside the service.
		currentPlaylist = playlist;
	}
	
	
	/*
	 * savePlaylist
	 */
	private void savePlaylist(Playlist p, String fileName) {
		
		// A null playlist or a null or empty name fails as ERROR_SAVING, and no loader is created.
		if (p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// While SAVING is set, onDestroy leaves this loader running.
		setStatus(PlaylistStatus.SAVING);

		// Create a new current playlist loader
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) return;
		
		try {
			// SAVED and its broadcast happen only if save returns without an IOException.
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException e) {
			// Log the exception
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	
	/*
	 * setStatus - Sets the current status and stores it
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		// Every change is persisted, so readStatus in another component sees it.
		storeStatus("STATUS", s);
	}
	
	/*
	 * broadcastPlaylistSaved
	 */
	private void broadcastPlaylistSaved(String fileName) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName);
		
		broadcaster.sendBroadcast(intent);
	}
	

	/*
	 * storeStatus - write a state value to storage
	 */
	private void storeStatus(String key, PlaylistStatus value) {

		SharedPreferences sp = getSharedPreferences("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager", Context.MODE_PRIVATE);
		if (sp == null) { 
			return; 
		}
		
		SharedPreferences.Editor ed = sp.edit();
		if (ed == null) {
			return;
		}

		ed.putString(key, value.name());
		
		// commit writes synchronously on the worker thread, so the value is stored before the next
		// step or broadcast.
		ed.commit();
	}
	
	
	/*
	 * broadcastError
	 */
	private void broadcastError(String fileName, String id) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so setStatus must run before this call for receivers to see
		// the cause.
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName);
		}
		
		if (id != null) {
			intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	/*
	 * getCurrentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

    /*
     * isExpanding - returns TRUE if an expansion is underway
     */
    static boolean isExpanding(ContextWrapper wrapper) {

		// Reads the persisted status, not the in-memory field, so it works without a service
		// instance.
		PlaylistStatus status = readStatus(wrapper);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    
	/*
     * isLoadingOrExpanding - returns TRUE if a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {

		PlaylistStatus status = readStatus(wrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    

	/*
     * isSavingOrExpanding - returns TRUE if a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {

		PlaylistStatus status = readStatus(wrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    

	
	/*
	 * ---------------------------------------------------------------------------
	 * OVERRIDABLE METHODS 
	 * ---------------------------------------------------------------------------
	 */
	@Override public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this, so it must be set before any intent is handled.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {

    	// Cancel any loader or builder in progress.
    	// A loader is left alone while SAVING.
    	
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
    	
		super.onDestroy();
	}

	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	// Flag any requests to cancel and stop the service
    	if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued. A CANCEL therefore reaches
            // a request that is already running on the worker thread.
            if ("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null) expander.cancel();
            	stopSelf();
            }
    	}
        
    	// The CANCEL intent is still queued; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
    

	@Override
    protected void onHandleIntent(Intent intent) {

		if (intent == null) return;
		
		String broadcastAction;
		final String action = intent.getAction();

        // Loading a playlist
		if ("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.action.LOAD".equals(action)) {

			Playlist p = null;

			// Stored before the file name is checked, so isLoadingOrExpanding reports true for the
			// whole load.
			setStatus(PlaylistStatus.LOADING);

			String inputFile = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
			// The default is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
			long maxAge = intent.getLongExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			// Load it
			if (inputFile == null || "".equals(inputFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(inputFile, null);
			} else {

				// Cancellation wins over the result. Even a parsed playlist is dropped and
				// CANCELLED_LOADING sent if cancelled is set or the expander was cancelled.
				p = loadPlaylist(inputFile, maxAge);
				
				// If the load was cancelled, send out a cancelled message
				if (cancelled || (loader != null && loader.isCancelled())
							  || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(inputFile, null);
				}
				
				// If the load failed, send back an error message
				else if (p == null) {

					broadcastAction = "com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
					Intent msg = new Intent();
					msg.setAction(broadcastAction);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
					msg.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
					msg.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", inputFile);
					
					broadcaster.sendBroadcast(msg);
				}
				
				else if (p != null) {
					broadcastAction = "com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.PLAYLIST_LOADED";
					Intent msg = new Intent();
					msg.setAction(broadcastAction);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaced only after a successful load that was not cancelled.
					currentPlaylist = p;

					// Tell everybody we're back
					msg.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", inputFile);
					msg.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", p.id);

					broadcaster.sendBroadcast(msg);
				}
			}
		}

		// Expanding the current playlist
		else if ("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// This local shadows the static field; the static one is assigned explicitly further
			// down.
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist playlist = null;		// result

			String id = currentPlaylist.id;

			// Each id defaults to 0. getStringArray throws Resources.NotFoundException for an id
			// that does not exist, so callers must supply all four.
			int filesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			String saveFile = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = false;
			// A missing FILENAME (null) also passes this test; savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(saveFile)) {
				// saveAfterExpanding only makes sense if a saveFile is specified to act as a name
				saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}

			// A CANCEL received earlier stops the expansion before any builder is created.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else

				if (currentPlaylist != null) {

				Resources r = getResources();
				if (r != null) {

					// Create a builder for expanding the playlist
					expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
					if (expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						
						// Copy the sync settings of the current playlist
						expander.link = currentPlaylist.link;
						expander.author = currentPlaylist.author;
						expander.description = currentPlaylist.description;
						expander.imageUrl = currentPlaylist.imageUrl;
						
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// If the expansion was cancelled, send out a cancelled message
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else

				if (playlist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				
				// Hand the expanded playlist to the audio service
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					broadcastAction = "com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
					Intent msg = new Intent();
					msg.setAction(broadcastAction);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The class name is needed because the local currentPlaylist shadows this
					// field.
					Radio263444_PlaylistManager.currentPlaylist = playlist;

					// Tell everybody we're back
					msg.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(msg);
				}
				
				// Saving starts only after EXPANDED is stored and broadcast, so the status then
				// moves on to SAVING and ends as SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, saveFile);
			}

			else {
				// Reached when no playlist was built, for example when getResources returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}
		
		// Saving the current playlist
		else if ("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.action.SAVE".equals(action)) {
			
			// Stored before savePlaylist checks its inputs, so a missing playlist ends as
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			Playlist p = getCurrentPlaylist();
			String fileName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
			savePlaylist(p, fileName);
		}

		// Cancel requests are handled in onStartCommand
		else if ("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}

}
