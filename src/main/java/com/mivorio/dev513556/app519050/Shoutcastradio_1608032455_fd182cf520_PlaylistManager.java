/*
 * Runs playlist work on the IntentService worker thread, handling one queued intent at a time:
 * loading a playlist from a file, expanding the current playlist with tracks taken from
 * string-array resources, and saving it back to a file. Each outcome is reported as a local
 * broadcast. Progress is kept in a volatile field and also written to SharedPreferences under one
 * key, so static helpers such as readStatus can query it from other components. The loaded or
 * expanded playlist sits in a static field that expand and save read, so a successful load must
 * come first. A cancel request is acted on in onStartCommand on the main thread, by flagging the
 * running loader or builder.
 */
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

public class Shoutcastradio_1608032455_fd182cf520_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";

    
    private static final String PREFERENCES_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager";
    /**
     * Returns the preferences file name followed by a dot, for composing key or file names under
     * the same namespace.
     */
    public static String getPreferencesPrefix() { return PREFERENCES_NAME + "."; }
    private static final String PREFS_STATUS = "STATUS";

	
	/**
	 * Replaced on every load and every save, and assigned before the work starts so that
	 * onStartCommand and onDestroy, running on the main thread, can cancel it; volatile for that
	 * cross-thread access.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by the expand branch and cancelled from the main thread in the same way as the
	 * loader.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist in the same process.
	 */
	private static Playlist theInstance;
	static Playlist getCurrentPlaylist() {
		return theInstance;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		theInstance = playlist;
	}	
	
	/**
	 * Set to true by a cancel request on the main thread and checked by the worker thread between
	 * steps.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Goes by the persisted status, so it answers the same whether or not the service is currently
	 * running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper callerContext) {
		PlaylistStatus status = readStatus(callerContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper callerContext) {
		PlaylistStatus status = readStatus(callerContext);
		return (status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper callerContext) {
		PlaylistStatus status = readStatus(callerContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	
	
	private LocalBroadcastManager localBroadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when the key is absent. Stored values are written with name(), so valueOf
	 * maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper callerContext) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = callerContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_STATUS)) {

			statusValue = PlaylistStatus.valueOf(
				preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		} 	
		return statusValue;
	}

	// Loads the playlist regardless of its age.
	static Intent newLoadIntent(Context context, String filename) {
		// Zero works as "any age" because loadPlaylist only compares ages when the limit is above
		// zero; an intent lacking the extra gets one day instead.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1608032455_fd182cf520_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	public Shoutcastradio_1608032455_fd182cf520_PlaylistManager() {
		super("Shoutcastradio_1608032455_fd182cf520_PlaylistManager");
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }
        
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// The one-day default applies only when the extra is missing.
        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        	// An empty filename is still non-null, so broadcastError puts it in the error
        	// broadcast.
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
    		// loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING, or it
    		// leaves LOADING when the loader was cancelled.
    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    		// Stop if loading or expanding was cancelled.
        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { 
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	// A null playlist covers stale, missing and failed files; EXTRA_STATUS carries the
        	// status loadPlaylist set, so receivers can tell these apart.
        	if (playlist == null) {
        		Intent loadNotifyIntent = 
        			new Intent();
        		loadNotifyIntent.setAction(
    				BROADCAST_PLAYLIST_NOT_LOADED);
        		loadNotifyIntent.addCategory(
    				Intent.CATEGORY_DEFAULT);
        		loadNotifyIntent.putExtra(EXTRA_STATUS, status.name());
        		loadNotifyIntent.putExtra(EXTRA_FILENAME, filename);
        		localBroadcastManager.sendBroadcast(
        			loadNotifyIntent);        		
        		return;
        	}
        	
    		Intent loadNotifyIntent = 
    			new Intent();
    		loadNotifyIntent.setAction(
				BROADCAST_PLAYLIST_LOADED);
    		loadNotifyIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
    		// Stored before broadcasting, so a receiver that calls getCurrentPlaylist sees the new
    		// playlist.
    		setCurrentPlaylist(playlist);
			loadNotifyIntent.putExtra(
				EXTRA_FILENAME,
				filename);
    		loadNotifyIntent.putExtra(
				EXTRA_PLAYLIST_ID,
				playlist.id);
    		localBroadcastManager.sendBroadcast(
    			loadNotifyIntent);
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = getCurrentPlaylist(); 
    		if (playlist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING); 
        		broadcastError(null, null);
        		return;        			
        	}
        	String playlistId = playlist.id;
        	// All four resource ids are needed, because each one is passed to getStringArray
        	// below; missing extras arrive as 0.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	boolean save = false;
        	// A null filename passes this check, and savePlaylist then rejects it and reports
        	// ERROR_SAVING.
        	if (!"".equals(filename)) {
        		save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	}
        	
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        		return;
        	} else {
	    		Resources res = getResources();
	       		if (res == null) { 
	       			playlist = null;
	       			
	        	} else {       		
		    		// The builder starts from the current playlist's id and name, and the
		    		// remaining metadata is copied over before the tracks are added.
		    		expander = new Playlist.PlaylistBuilder(
		        		playlist.id, playlist.name);
		    		
		    		if (expander == null) {
		    			playlist = null;
		    		} else {
			    		String[] items = res.getStringArray(filesResId);
			    		String[] titles = res.getStringArray(titlesResId);
			    		String[] descriptions = res.getStringArray(descriptionsResId);
			    		String[] trackTypes = res.getStringArray(trackTypesResId);
			    		expander.description = playlist.description;
			    		expander.link = playlist.link;
			    		expander.author = playlist.author;
			    		expander.imageUrl = playlist.imageUrl;	        		
			    		playlist = expander.addTracks(
			    			items, titles, descriptions, trackTypes).build();
		    		}
	        	}
        	}

    		// Catches a cancel that arrived while the tracks were being built; the built result is
    		// discarded.
    		if (expander != null && expander.isCancelled()) { 
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
    			return;
    		}
    		
        	if (playlist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// The audio service is told before any receivers, and the new playlist also
        		// replaces the stored one.
        		AudioService.onPlaylistExpanded(playlist);
        		Intent expandedNotifyIntent = 
        			new Intent();
        		expandedNotifyIntent.setAction(
    				BROADCAST_PLAYLIST_EXPANDED);
        		expandedNotifyIntent.addCategory(
    				Intent.CATEGORY_DEFAULT);
        		setCurrentPlaylist(playlist);
        		expandedNotifyIntent.putExtra(
    				EXTRA_PLAYLIST_ID,
    				playlist.id);
        		localBroadcastManager.sendBroadcast(
        			expandedNotifyIntent);
            	// The save runs after EXPANDED has been broadcast, so a failed save sends a
            	// separate ERROR_SAVING error afterwards.
            	if (save) {
            		savePlaylist(playlist, filename);
            	}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING); 
        		broadcastError(null, playlistId);       		
        	}
        	
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// A null current playlist is passed through, and savePlaylist turns it into
        	// ERROR_SAVING.
        	Playlist playlist = getCurrentPlaylist();
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
         	
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(
    		Intent intent, 
    		int flags, 
    		int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while an
    	// earlier intent is still being handled.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// The flag is set before the loader and builder are touched, so the worker sees
    			// the cancel even if neither object exists yet.
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    	        if (expander != null) {
    	        	expander.cancel();
    	        }
    			// The cancel intent is still passed to super below and queued, but onHandleIntent
    			// does nothing with it.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// A load that is pending or running is cancelled on destruction, but not while the status
    	// is SAVING, so a loader that is writing a file is left alone.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
		super.onDestroy();
    }
    
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		// A fresh loader for each load means state left over from an earlier load or save does not
		// carry over.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status as LOADING; a failed one
				// sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// With a one-day limit of 86,400,000 ms and a timestamp two days old, the age
					// is 172,800,000, which is over the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative age and is also stale. A limit of 0
					// skips the check.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is returned and passed on to the audio service.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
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
		return result;
	}
	
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean savedOk = false;
       	// A null playlist, or a null or empty filename, skips the save and falls through to
       	// ERROR_SAVING.
       	if (playlist != null && filename != null && !"".equals(filename)) {
       		setStatus(PlaylistStatus.SAVING);
    		// This replaces the field with a saving loader, and onDestroy will not cancel it while
    		// the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
            	try {
            		loader.save(this, filename);
            		// Set only when save returns without throwing.
            		savedOk = true;
            	} catch (IOException e) {
            		e.printStackTrace();
            	}       		
    		}
       	}
    	if (savedOk) {
    		setStatus(PlaylistStatus.SAVED);
    		Intent savedNotifyIntent = 
    			new Intent();
    		savedNotifyIntent.setAction(
				BROADCAST_PLAYLIST_SAVED);
    		savedNotifyIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
    		savedNotifyIntent.putExtra(
				EXTRA_FILENAME,
				filename);
    		localBroadcastManager.sendBroadcast(
    			savedNotifyIntent);      		
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}   		
    }
    
    /**
     * The field is used for the broadcast extras, and the preferences copy is what the static
     * readers see.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		putStatus(PREFS_STATUS, status);
    }
    
    private void putStatus(String field, PlaylistStatus status) {
    	SharedPreferences preferences = 
    		getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(field, status.name()); 
    			// commit writes synchronously, so a readStatus call made after setStatus returns
    			// sees the new value; this blocking write happens on the worker thread, except
    			// when called from the main thread.
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The current status is always included so receivers can tell the cause of the error; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorNotifyIntent = 
        		new Intent();
        errorNotifyIntent.setAction(
    			BROADCAST_ERROR);
        errorNotifyIntent.addCategory(
    			Intent.CATEGORY_DEFAULT);
        errorNotifyIntent.putExtra(
        		EXTRA_STATUS, 
        		status.name());
        if (filename != null) {
        	errorNotifyIntent.putExtra(
            	EXTRA_FILENAME, 
            	filename);
        	
        }
        if (playlistId != null) {
        	errorNotifyIntent.putExtra(
            	EXTRA_PLAYLIST_ID, 
            	playlistId);
        }
        localBroadcastManager.sendBroadcast(
        		errorNotifyIntent);
    }
    
}
