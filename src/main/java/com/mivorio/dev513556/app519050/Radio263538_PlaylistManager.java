package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread, and cancels whichever of these operations is in progress.
 * 
 * Listen for local broadcasts to respond to changes in status.
 * 
 * {@link #ACTION_LOAD}: Load a playlist.
 * {@link #ACTION_SAVE}: Save the current playlist.
 * {@link #ACTION_EXPAND}: Expand the current playlist from resource arrays.
 * {@link #ACTION_CANCEL}: Cancel loading, saving or expanding, whichever operation is currently in progress.
 * 
 * Intent extras:
 * {@link #EXTRA_FILENAME}:   Playlist filename to load or save
 * {@link #EXTRA_MAX_AGE_MILLISECS}: Used when loading a playlist.
 * The maximum age in milliseconds allowed before a saved playlist is considered stale and is not loaded.
 * 
 * If no playlist is loaded the PLAYLIST_NOT_LOADED broadcast is sent.
 * Received broadcasts include the following extras:
 * {@link #EXTRA_FILENAME}: Playlist filename
 * {@link #EXTRA_STATUS}: Status of the PlaylistManager
 * @see Playlist
 *
 */
public class Radio263538_PlaylistManager extends IntentService {
	// Updated when broadcasted after loading/expanding
	private static Playlist currentPlaylist;

	/**
	 * Send an Intent using the ACTION_LOAD operator to load a playlist specifying:
	 * EXTRA_FILENAME: filename to load
	 * EXTRA_MAX_AGE_MILLISECS
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio263538_PlaylistManager.ACTION_LOAD, null, context, Radio263538_PlaylistManager.class);
		// Add arguments
		intent.putExtra(Radio263538_PlaylistManager.EXTRA_FILENAME, filename);
		// Zero turns off the staleness check in loadPlaylist, which only tests age when
		// maxAgeMilliseconds > 0, so a saved playlist of any age is loaded.
		intent.putExtra(Radio263538_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Get the last known status of the PlaylistManager even if it is not currently active.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		// The status is kept in shared preferences, so any component can read it, and it stays
		// readable after the service has stopped.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STORE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// The stored string must be a PlaylistStatus name as written by saveStatus;
				// Enum.valueOf throws IllegalArgumentException for any other value.
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Check if the PlaylistManager is currently expanding a playlist from an ACTION_EXPAND request.
	 */
	static boolean isExpanding(android.content.ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the PlaylistManager is currently loading a file from an ACTION_LOAD, ACTION_EXPAND request.
	 */
	static boolean isLoading(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, since an expand request may end with a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the PlaylistManager is currently saving a file from an ACTION_SAVE, ACTION_EXPAND request.
	 */
	static boolean isSaving(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Actions for in-bound intents
	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	/**
	 * Receive from PlaylistManager any time new playlist loaded.
	 */
	// Broadcast registered for: "com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.PLAYLIST_LOADED"
	static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Received from PlaylistManager if no playlist loaded.
	 */
	 // Broadcast registered for: "com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	static final String PLAYLIST_NOT_LOADED =  getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Received from PlaylistManager if playlist saved.
	 */
	 // Broadcast registered for: "com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.PLAYLIST_SAVED"
	static final String PLAYLIST_SAVED =  getPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Received from PlaylistManager if playlist expanded.
	 */
	 // Broadcast registered for: "com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
	static final String PLAYLIST_EXPANDED =  getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Received from PlaylistManager if an error occurs saving or loading a playlist.
	 */
	// Broadcast registered for: "com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.ERROR"
	static final String ERROR = getPrefix() + "broadcast.ERROR";

	// Extras use their own prefix, without the radio part
	private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.extra.";
	
	// Extras for in-bound intents
	/**
	 * The filename of the playlist, both in sent intents and when broadcasting.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * Status code of the PlaylistManager, when broadcast.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// Extras for broadcasted intents
	/**
	 * Id of the loaded or expanded playlist.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// Extras for ACTION_EXPAND
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Extras for ACTION_LOAD
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PREF_STATUS = "STATUS"; // SharedPreference

	// Prefix of the actions and broadcasts
	public static String getPrefix() { return STORE_NAME + "."; }
	
	
	/**
	 * Set the current playlist that was loaded.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the current playlist that was loaded.
	 * @return Playlist or null
	 */	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Object attributes.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster; // For notifying clients of changes in playlist loading/saving	
	/**
	 * This is also the base of every action and broadcast name through getPrefix, so renaming it
	 * changes those as well as the preferences file. Being a compile-time constant, it already
	 * holds its value when the static action fields above call getPrefix.
	 */
	private static final String STORE_NAME = "com.mivorio.dev513556.app519050.Radio263538.PlaylistManager"; // SharedPreferences

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * assigns these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	// Set to true by a cancel action
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Constructor.
	 */
    public Radio263538_PlaylistManager() {
        super("Radio263538_PlaylistManager");
    }
	
    /**
     * Create service for loading and saving playlists.
     */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel work still in progress, unless a save is under way.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A loader is only cancelled while it is actually
		// reading or writing.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	   
	/**
	 * Receive cancel events and sub IntentService receives ACTION_CANCEL.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		// Cancel is acted on here, on the main thread. onHandleIntent handles intents one at a
    		// time, so a queued cancel would only run after the work it is meant to stop.
    		if (ACTION_CANCEL.equals(action)) {
    			// Setting cancelled will force the IntentService to broadcast a cancelled event and then self-stop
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
        // The cancel intent still reaches the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Handle loading, expanding or saving.
	 * Sub IntentService receives ACTION_SAVE, ACTION_EXPAND or ACTION_LOAD.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		this.setStatus(PlaylistStatus.LOADING);
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// Default maximum age is one day
        		final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	// A null or empty filename is reported as ERROR_LOADING without reading anything.
            	if (fileName != null && !"".equals(fileName)) { 
            		final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
            		// A cancel from the flag, the loader or the expander wins over any loaded
            		// result, which is then dropped.
            		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            			if (playlist != null) {
    	    			    broadcastLoaded(fileName, playlist);
            			} else {
            				// The broadcast carries the status loadPlaylist left behind: STALE,
            				// NOT_FOUND or ERROR_LOADING.
            				broadcastNotLoaded(fileName);
            			}
            		} else {
            			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(fileName);
            		}
            	} else {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(fileName);
            	}            	
            } else if (ACTION_EXPAND.equals(action)) { 
                this.setStatus(PlaylistStatus.EXPANDING);           	
            	Playlist result = null;
            	Playlist basePlaylist = Radio263538_PlaylistManager.currentPlaylist;
            	if (basePlaylist != null) {
            		String baseId = basePlaylist.id;
	    	    	// All four array ids have to be supplied. The default 0 is no valid resource
	    	    	// id, and Resources.getStringArray throws NotFoundException for it.
	    	    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	    	// If filename is provided the we can save the expanded playlist after it is expanded
	    	    	String fileName = intent.getStringExtra(EXTRA_FILENAME);
	    	    	boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    	    	// Cancel arrived before this request was taken from the queue.
	    	    	if (cancelled) {
	    	    		// We didn't even get a chance to try to expand the playlist
	        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, basePlaylist.id);
	        			return;
	    	    	} else {
		            	// Create a new playlist based on an existing one, copying its id and title
		    	    	if (basePlaylist != null) {
			            	Resources r = this.getResources();
			            	if (r != null) {
				            	expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name); 
				            	if (expander != null) {
				                	String[] files = r.getStringArray(filesResId);
				                	String[] titles = r.getStringArray(titlesResId);
				                	String[] descriptions = r.getStringArray(descriptionsResId);
				                	String[] trackTypes = r.getStringArray(trackTypesResId);
				                	// The new playlist takes its id, title, kind, options, origin
				                	// and extras from the current one; only the tracks come from
				                	// the resource arrays.
				                	Playlist.PlaylistBuilder builder = expander;
				                	builder.link = basePlaylist.link;
				            		builder.author = basePlaylist.author;
					            	builder.description = basePlaylist.description;
					            	builder.imageUrl = basePlaylist.imageUrl;
					            	result = builder.addTracks(files, titles, descriptions, trackTypes).build();
				            	}
			            	}
		    	    	}
	    	    	}
	            	// This is checked before result, so a build cancelled partway is reported as
	            	// CANCELLED_EXPANDING even if it returned a playlist.
	            	if (expander != null && expander.isCancelled()) {
	    		    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, baseId);
	            	} else {            	
		            	if (result != null) {
		        		    this.setStatus(PlaylistStatus.EXPANDED);
		        		    AudioService.onPlaylistExpanded(result);
			    	    	// The broadcast goes out before the save, so receivers get the
			    	    	// expanded playlist without waiting for the write. The save then sends
			    	    	// its own PLAYLIST_SAVED or ERROR broadcast.
			    	    	broadcastExpanded(result);
			    	    	// Save the expanded playlist if requested
			    	    	if (saveAfterExpand) {
				    	    	savePlaylist(result, fileName);
			    	    	}
		            	} else {
		        		    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, baseId);
		            	}
	            	}
            	} else {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
        		this.setStatus(PlaylistStatus.SAVING);  
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// With no current playlist, or no filename, this ends in ERROR_SAVING.
            	savePlaylist(Radio263538_PlaylistManager.currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            }
        }
    }
    
    // Only after loading
    private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Keep the loaded playlist for later requests
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			// Sent only after setCurrentPlaylist, so receivers that call getCurrentPlaylist
			// already see this playlist.
			broadcaster.sendBroadcast(broadcastIntent);
		}
    }
    
    // Sent when loading did not produce a playlist
    private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename) {
		broadcastError(filename, null);	
    }
    
    private void broadcastError(String filename, String baseId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever status was set last, so callers set the failure status before
		// calling here.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (baseId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, baseId);
		}
		broadcaster.sendBroadcast(broadcastIntent);    	
    }

	private void broadcastExpanded(Playlist playlist) { 
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Radio263538_PlaylistManager.setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);    	
			// As with loading, the current playlist is replaced before receivers are notified.
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}    
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}    	

    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// The field and the preference are updated together. commit writes synchronously, so
    	// readStatus elsewhere sees the new value at once.
    	saveStatus(PREF_STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(STORE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) { 
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    	
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
    	if (loader != null) {
    		// Returns null when the file is stale, missing, unreadable or cancelled; the status
    		// records which of these happened.
    		try {
        		// The time is taken before reading, so the read itself does not add to the
        		// measured age.
        		long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// Skip if cancelled or failed
    			if (!(loader.isCancelled() || loader.hasFailed())) {
    	    		long age = now - loader.timestamp;
    	    		// A timestamp in the future, giving a negative age, also counts as stale. For
    	    		// example, with a limit of 86400000 ms (one day), a file saved 90000000 ms ago
    	    		// is stale and result stays null.
    	    		if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
    	    			this.setStatus(PlaylistStatus.STALE);
    	    		} else {
    		    		result = loader.getPlaylist(this);
    		    		this.setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(result);				
    	    		}
    			} else if (loader.hasFailed()) {
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    			}
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND rather than ERROR_LOADING. This catch must stay
				// before the IOException one, since FileNotFoundException is a subclass of
				// IOException.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}    		
    	}
    	return result;
    }

	private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		this.setStatus(PlaylistStatus.SAVING);
        	// This replaces the loader kept from loading, so a cancel or onDestroy now acts on
        	// this write.
        	loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
    		try {
    			loader.save(this, fileName);
	    		this.setStatus(PlaylistStatus.SAVED);
	    	    broadcastPlaylistSaved(fileName);
	    	    // Returning here skips the error report below. Every other path reaches that
	    	    // report, including a null playlist or an empty filename.
	    	    return;
			} catch (IOException e) {
				e.printStackTrace();
			}    		
    	}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName);
	}
}
