/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Each step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so the static getStatus,
 * isLoading, isExpanding and isSaving helpers can read progress from any ContextWrapper. A
 * successful load or expand stores its result in the static currentPlaylist. A later EXPAND or
 * SAVE request works on that playlist, so it needs an earlier load or setCurrentPlaylist call.
 * CANCEL is acted on in onStartCommand on the main thread, ahead of the queue, by flagging the
 * running loader or builder.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread
 */
public class Radio251628_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for the action names and, through BROADCAST_PREFIX, for the broadcast actions
	 * sent back to receivers.
	 */
	private static final String ACTION_PREFIX =
			"com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX =
			"com.mivorio.dev513556.app519050.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Read as a long; a positive value makes loadPlaylist reject older files as STALE, while zero
	 * or less loads regardless of age.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * The four *_RES_ID extras name string-array resources read by EXPAND; files, titles,
	 * descriptions and track types are passed together to addTracks.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not an empty string; savePlaylist then rejects a
	 * missing filename itself.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Max age used when a load intent carries none (one day)
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Name of the private SharedPreferences file that holds the last status under
	 * PREFERENCE_KEY_STATUS.
	 */
	private static final String PREFERENCES =
			"com.mivorio.dev513556.app519050.Radio251628.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	
	public static String getActionPrefix() { 
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the persisted status rather than a service field, so callers can query it whether or
	 * not the service is running; UNKNOWN is returned when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
				context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_KEY_STATUS)) {
			// The stored string must be a PlaylistStatus constant name, as putStatus writes it, or
			// valueOf throws IllegalArgumentException.
			status = PlaylistStatus.valueOf(preferences.getString(
					PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = Radio251628_PlaylistManager.getStatus(context);
		return (s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return (Radio251628_PlaylistManager.getStatus(context) ==
				PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = Radio251628_PlaylistManager.getStatus(context);
		return (s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING);
	}
	/**
	 * Static and shared by every caller in the process; the load and expand broadcast helpers
	 * replace it on success.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
	public void onCreate() {
		super.onCreate();			
		// Every broadcast helper dereferences this, so it has to be set before any intent is
		// handled.
		mBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
    	// A loader is flagged CANCELLED only when the current step is not a save; during SAVING it
    	// holds the playlist being written and is left as is. A pending or running builder is
    	// cancelled in either case.
    	if (status != PlaylistStatus.SAVING &&
    		loader != null &&
    		(loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null &&
    		(expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent reaches the worker queue, so a CANCEL stops
    	// work already in progress instead of waiting behind it.
    	if (intent != null &&
    		ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (expander != null) expander.cancel();
    		stopSelf();
    	}
		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing for that
		// action.
		return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The name passed up labels the worker thread; the system instantiates the service through
     * this public no-argument constructor.
     */
    public Radio251628_PlaylistManager() {
        super("Radio251628_PlaylistManager");
    }
    
	/**
	 * Returns an intent for loading a playlist
	 * 
	 * @param context	The context to use
	 * @param filename	The filename of the playlist stored in internal
	 * 					storage
	 * 
	 * @return	The intent that was created
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio251628_PlaylistManager.class);
		// The max-age extra set next overrides DEFAULT_MAX_AGE_MILLISECS, so loads started with
		// this intent never end as STALE.
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 = no max age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
						0L);
		return intent;
	}

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored first; loadPlaylist or the checks below replace it with the
            	// outcome.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Falls back to one day only when the extra is absent; an explicit 0 disables the
            	// age check.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            									DEFAULT_MAX_AGE_MILLISECS);
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(/* filename */ filename, /* id */ null);
                	return;
            	}
            	// Blocks this worker thread; loadPlaylist keeps its loader in a field so a CANCEL
            	// can reach it meanwhile.
            	Playlist playlist = loadPlaylist(filename, maxAge);
            	
               	// Checked after the load so a cancel that arrived mid-load wins over any result,
               	// and even a loaded playlist is then dropped.
               	if (cancelled ||
               		(loader != null && loader.isCancelled()) ||
               		(expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(/* filename */ filename, /* id */ null);
               		return;
               	}
               	
            	if (playlist != null) {
            		// This also makes the loaded playlist the currentPlaylist used by later EXPAND
            		// and SAVE requests.
            		broadcastPlaylistLoaded(/* filename */ filename,
            								/* playlist */ playlist);
            	} else {
                	// The broadcast carries the status set by loadPlaylist, such as STALE,
                	// NOT_FOUND or ERROR_LOADING, so receivers can tell an old file from a missing
                	// one.
                	broadcastPlaylistNotLoaded(filename);
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// With no current playlist the request ends as ERROR_EXPANDING, broadcast without
            	// an id.
            	final Playlist playlist = getCurrentPlaylist();
            	Playlist expandedPlaylist = null;
            	if (playlist != null) {
		        	final String id = playlist.id;
	            	// Each resource id defaults to 0 when its extra is missing and is passed to
	            	// getStringArray below.
	            	final int filesId =
	            			intent.getIntExtra(
	            					Radio251628_PlaylistManager.EXTRA_FILES_RES_ID,
	            					0);
	            	final int titlesId =
	            			intent.getIntExtra(
	            					Radio251628_PlaylistManager.EXTRA_TITLES_RES_ID,
	            					0);
	            	final int descriptionsId =
	            			intent.getIntExtra(
	            					Radio251628_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
	            					0);
	            	final int trackTypesId =
	            			intent.getIntExtra(
	            					Radio251628_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
	            					0);
	                String filename =
	                		intent.getStringExtra(
	                				Radio251628_PlaylistManager.EXTRA_FILENAME);
	            	// A null filename passes this test and is rejected later by savePlaylist with
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding = (!"".equals(filename)) &&
	            			intent.getBooleanExtra(
	            					Radio251628_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
	            					false);
	            	// A cancel received before this request began also aborts it here, before any
	            	// resources are read.
	            	if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(/* filename */ null, /* id */ playlist.id);
	                	return;
	            	} else {
	               		if (playlist != null) {
	                		final Resources resources = getResources();
	                		if (resources != null) {
	                			// Kept in the expander field rather than a local so onStartCommand
	                			// and onDestroy can cancel the build from the main thread.
	                			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
	                			if (expander != null) {
	        	                	final String[] files = resources.getStringArray(filesId);
	        	                	final String[] titles = resources.getStringArray(titlesId);
	        	                	final String[] descriptions = resources.getStringArray(descriptionsId);
	        	                	final String[] trackTypes = resources.getStringArray(trackTypesId);
	        	                	// The builder starts with only id and name, so the remaining
	        	                	// metadata is copied from the current playlist before tracks
	        	                	// are added.
	        	                	expander.description = playlist.description;
	        	                	expander.link = playlist.link;
	        	                	expander.imageUrl = playlist.imageUrl;
	        	                	expander.author = playlist.author;
	        	                	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                			}
	                		}
	                	}
	            	}
	            	// Cancellation takes precedence over a built result, as in the load path.
	            	if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(/* filename */ null, /* id */ id);
	            	} else
	            	if (expandedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is told first; the broadcast that follows sets
	                	// currentPlaylist to the expanded playlist.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
		        		broadcastPlaylistExpanded(/* filename (save) */ null,
		        								  /* id */ expandedPlaylist.id,
		        								  /* playlist */ expandedPlaylist);
	            		if (saveAfterExpanding) {
	                    	// Saving runs on this same worker thread, so the next queued intent
	                    	// waits for it; status moves from EXPANDED to SAVING and then SAVED or
	                    	// ERROR_SAVING.
	                    	savePlaylist(expandedPlaylist, filename);
	                    } 
	            	} else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(/* filename */ null, /* id */ id);
	            	}
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(/* filename */ null, /* id */ null);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds at this moment, so the request must follow
            	// a successful load or expand.
            	final Playlist playlist = getCurrentPlaylist();
                final String filename =
                		intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            }
        }
    }
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, which is why it
     * is volatile.
     */
    private volatile boolean cancelled;
    
    /**
     * Status changes go through here so the field and the stored preference match; broadcasts read
     * the field.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(PREFERENCE_KEY_STATUS, status);
    }
    
    private void putStatus(String preferenceKey, PlaylistStatus status) {
    	SharedPreferences preferences = 
    			getSharedPreferences(Radio251628_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(preferenceKey,
    							 status.name());
    			// commit() writes synchronously on the worker thread, so a getStatus call made
    			// after a broadcast sees the status that broadcast carries.
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	private static Playlist	currentPlaylist;

    /**
     * Loads the playlist with the given filename from internal storage
     * (if it was updated less than maxAgeMillis ago, or if maxAgeMillis
     * is not positive).
     * 
     * @param filename		The filename of the playlist stored in internal
     * 						storage
     * @param maxAgeMillis	How stale the playlist can be to automatically load
     * 
     * @return	The playlist object. Null if the load failed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Stored in the field before loading so a CANCEL on the main thread can flag it while load
    	// runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) return null;
    	Playlist playlist = null;
    	try {
    		// Captured before the read, so the age is measured from when the load began.
    		final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled loader returns null without a status change here; onHandleIntent then
			// records CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				// Loader has been aborted already
				if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Only load track listing if file isn't too old or we don't enforce a max age
	    	long playlistAgeMillis = now - loader.timestamp;
	    	// Example: with now at 1,000,000 and a timestamp of 900,000 the age is 100,000 ms;
	    	// under the one-day default that is FRESH, but with maxAgeMillis 50,000 it is STALE.
	    	if (maxAgeMillis > 0L &&
		    	(playlistAgeMillis < 0L ||	// < 0 = base date > now?!
		    	playlistAgeMillis > maxAgeMillis)) {
	        	// A stale file yields null, so onHandleIntent sends PLAYLIST_NOT_LOADED carrying
	        	// STALE.
	        	setStatus(PlaylistStatus.STALE);
	        	playlist = null;
	    	} else {
	    		// FRESH is set only after the playlist is built, and AudioService is told before
	    		// onHandleIntent broadcasts.
	    		playlist = loader.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
	    	}
		} catch (FileNotFoundException fnf) {
			// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch must
			// come before the IOException one because FileNotFoundException is its subclass.
			playlist = null;
	    	setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			playlist = null;
			ioe.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
    }

    /**
     * Assigned on the worker thread and read by the main-thread cancel paths in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
	private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist
		if (playlist == null ||
			filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
		// while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
        	// SAVED is stored before the broadcast so receivers that call getStatus see it.
        	broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		}
	}
	
	// Broadcasts
	//
	
	static final String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast.";
	/**
	 * Receivers registered with LocalBroadcastManager in this process get these actions, all under
	 * the shared action prefix.
	 */
	static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Created in onCreate; every broadcast from this service goes through it and stays inside the
	 * app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager mBroadcaster;

	private void broadcastPlaylistLoaded(String filename,
										 Playlist playlist) {
        Intent broadceastIntent = new Intent();
        broadceastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadceastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
	        // Setting currentPlaylist before sending lets a receiver fetch the playlist with
	        // getCurrentPlaylist, since the intent carries only the filename and id.
	        currentPlaylist = playlist;
        	broadceastIntent.putExtra(EXTRA_FILENAME, filename);
        	broadceastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        mBroadcaster.sendBroadcast(broadceastIntent);
	}

	private void broadcastPlaylistExpanded(String filename,
								 		   String id,
								 		   Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
	        currentPlaylist = playlist;
	       	// Receivers get the expanded playlist's id and read the playlist itself from
	       	// getCurrentPlaylist.
	       	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        mBroadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        mBroadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        mBroadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename,
								String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must be set before this call, since its name tells receivers which step
        // failed or was cancelled; filename and id are added only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        mBroadcaster.sendBroadcast(broadcastIntent);
	}

}
