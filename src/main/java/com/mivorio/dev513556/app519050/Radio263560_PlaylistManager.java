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
 * Runs each queued load, expand or save on one worker thread, one at a time. Progress is kept in
 * status, mirrored to shared preferences and reported by local broadcasts. ACTION_CANCEL is
 * handled in onStartCommand, not in the queue.
 */
public class Radio263560_PlaylistManager extends IntentService
{
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy, and read
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Static, so the last playlist outlives each service instance within the process.
     * ACTION_EXPAND and ACTION_SAVE both work on it.
     */
    private static Playlist lastPlaylist;

    public Radio263560_PlaylistManager()
    {
        super("Radio263560_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist from a file
     * in a background thread without a maximum age. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context,
    		String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio263560_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra the
        // load defaults to 86400000 ms, which is 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
	public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// A loader used for saving is left running so that a save in progress is not cut off when
    	// the service is destroyed.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            	// Used only when the intent carries no max-age extra. createLoadIntent always
            	// supplies 0.
            	final long maxAgeMillisecs =
            			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            					86400000L);
		    	Playlist playlist = null;
	    		// A null or empty filename never reaches the loader. It is reported at once as
	    		// ERROR_LOADING.
	    		if (playlistFilename != null && !"".equals(playlistFilename)) {
		    		playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
	    		} else {
	    	        setStatus(PlaylistStatus.ERROR_LOADING);
	    	        broadcastError(playlistFilename, null);
	    	        return;
	    		}
	    		
	        	// Cancellation may come from onStartCommand or from the loader itself. Either way
	        	// no playlist is published and lastPlaylist keeps its old value.
	        	if (!cancelled &&
		    			(loader == null || !loader.isCancelled()) &&
		    			(expander == null || !expander.isCancelled())) {
	        		
	        		if (playlist != null) {
			    		if (playlist != null) {
				            final Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // lastPlaylist is replaced only by a load that finished and was not
				            // cancelled.
				            lastPlaylist = playlist;
				            broadcastIntent.putExtra(EXTRA_FILENAME,
				            		playlistFilename);
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				            		playlist.id);
				            
				            broadcastManager.sendBroadcast(broadcastIntent);					
				        }						    		
	        		} else {
			            final Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
			            // ERROR_LOADING, so receivers can tell why nothing loaded.
			            broadcastIntent.putExtra(EXTRA_STATUS,
			            		status.name());
			            
			            broadcastIntent.putExtra(EXTRA_FILENAME,
			            		playlistFilename);
			            
			            broadcastManager.sendBroadcast(broadcastIntent);		            
	            	}
	            }  else {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(playlistFilename, null);
	            }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist playlist = null;
            	// Local snapshot, so the whole expansion uses one playlist even if setLastPlaylist
            	// changes the static field meanwhile.
            	Playlist lastPlaylist = Radio263560_PlaylistManager.lastPlaylist;
            	String lastPlaylistId = null;
		    	if (lastPlaylist != null) {
		    		lastPlaylistId = lastPlaylist.id;
			    	// All four resource ids must be supplied. A missing extra reads as 0, which
			    	// getStringArray rejects.
			    	final int filesResId =
			    			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId =
			    			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsResId =
			    			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId =
			    			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	    	
			    	final String playlistFilename =
			    			intent.getStringExtra(EXTRA_FILENAME);
			    	boolean save = false;
			    	// An empty filename turns off saving whatever SAVE_AFTER_EXPANDING says.
			    	if (!"".equals(playlistFilename)) {
				    	save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	} 
				    
			    	if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, lastPlaylist.id);
			        	return;
			    	} else if (lastPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// Kept in a field rather than a local, so that onStartCommand and
							// onDestroy can cancel the build while it runs.
							expander =
			    					new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);
							if (expander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
					
					    		expander.description = lastPlaylist.description;
					    		expander.author = lastPlaylist.author;
					    		expander.link = lastPlaylist.link;
					    		expander.imageUrl = lastPlaylist.imageUrl;	    		
								playlist =
										expander.addTracks
											(files, titles, descriptions, trackTypes)
											.build();
							}	    		

						}
			    	}
		        	// Checked after build(), because a cancel can arrive while the tracks are
		        	// being added. A cancelled result is thrown away.
		        	if (expander != null && expander.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, lastPlaylistId);
		        	} else if (playlist != null) {
			            setStatus(PlaylistStatus.EXPANDED);
	
			            AudioService.onPlaylistExpanded(playlist);
		    		    
			    		if (playlist != null) {
				            final Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The expanded playlist becomes the new lastPlaylist, so a later
				            // ACTION_SAVE or ACTION_EXPAND works on it.
				            Radio263560_PlaylistManager.lastPlaylist = playlist;
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				            		playlist.id);
				            
				            broadcastManager.sendBroadcast(broadcastIntent);
			            }

			    		// Saving comes after the EXPANDED broadcast, so receivers see the
			    		// expansion before any SAVED or error result.
			    		if (save) {
			                savePlaylist(playlist, playlistFilename);
			    		}
		            } else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, lastPlaylistId);
		            }
            	} else {
            		// There is nothing loaded to expand, so no filename or id can be reported.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	        broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String playlistFilename =
            			intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever lastPlaylist holds at the moment this intent is handled. A null
            	// playlist is reported as ERROR_SAVING.
            	savePlaylist(lastPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
            	//see onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	// This runs on the main thread as soon as the intent arrives, rather than waiting
	        	// behind the task it has to stop.
	        	cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// stopSelf() with no start id stops the service even when intents are still
	        	// queued.
	        	stopSelf();
	        }
    	}

    	// The cancel intent is still passed to the queue. onHandleIntent then ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Reads the persisted status, so callers outside the service can query it without binding.
	 * UNKNOWN is returned if no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings =
    			context.getSharedPreferences
    				(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Expanding counts as loading, because it produces the playlist that receivers are waiting
		// for.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Expanding counts as saving, because an expand may save its result when it finishes.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Every broadcastError call reads this field, so setStatus must run before it.
	 */
	private void setStatus(PlaylistStatus status) {
	        this.status = status;
	        storeStatusPref("STATUS", status);
	}

	private void broadcastError(final String playlistFilename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell load, expand, save and cancel failures apart.
		broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME,
					playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String playlistFilename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME,
				playlistFilename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLastPlaylist() {
	    return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		Radio263560_PlaylistManager.lastPlaylist = playlist;
	}
	
	private void storeStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences settings = 
			getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				// commit() writes synchronously, so getStatus sees the new value before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
    /**
     * Returns null when the file is stale, missing or unreadable, or when the load was cancelled
     * or interrupted. The status records which of these happened. Cancelled loads leave the status
     * at LOADING; interrupted ones set ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
    
    	if (loader != null) {
	    	try {
	    		final long nowMillisecs = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
		    		// An age below zero means the file's timestamp lies in the future.
		    		final long ageMillisecs = nowMillisecs - loader.timestamp;
		    		
			    	// With maxAgeMillisecs > 0, a future timestamp also counts as stale. For
			    	// example, with a max of 86400000 and a file written 90000000 ms ago, the
			    	// result is STALE and null.
			    	if (maxAgeMillisecs > 0 && (ageMillisecs < 0 ||
			    			ageMillisecs > maxAgeMillisecs)) {
			    		result = null;
	        	        setStatus(PlaylistStatus.STALE);
			    	} else {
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
    
    /**
     * Any failure, whether a null playlist, a null or empty filename or an IOException, ends as
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	
    	if (playlist != null &&
    			(filename != null && !"".equals(filename))) {
    		// Set before the loader field is replaced, so that onDestroy will not cancel the save.
    		setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
	
			if (loader != null) {
		    	try {
		    		loader.save(this, filename);
		    		saved = true;
        	        setStatus(PlaylistStatus.SAVED);
        	        broadcastPlaylistSaved(filename);
			    } catch (IOException e) {
			    	e.printStackTrace();
			    }
			}
    	}
    	
    	if (!saved) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
    	}

    }

	public static String getActionPrefix() {
		return PREFIX;
	}

	static final String PREFIX = "com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.";
	/**
	 * Shared preferences used by <code>PlaylistManager</code> to store values
	 * individual to this class and not shared with other classes.
	 */
	static final String PLAYLISTMANAGER_PREFS_NAME = "com.mivorio.dev513556.app519050.Radio263560.PlaylistManager";
	/**
	 * Intent action used to load a playlist in background thread with parameters given
	 * by the following extras:
	 * <ul>
     * <li>{@link #EXTRA_FILENAME FILENAME}, the filename of the playlist to be loaded</li>
     * <li>{@link #EXTRA_MAX_AGE_MILLISECS MAX_AGE_MILLISECS}, the max age in milliseconds of the loaded playlist</li>
     * </ul>
     * Calls to this action are queued and run in order in a background thread.
     * 
     * @see IntentService
	 */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
	 * Intent action used to expand a playlist in a background thread with parameters given
	 * by the following extras:
	 * <ul>
     * <li>{@link #EXTRA_FILES_RES_ID FILES_RES_ID}, the resource id for the string array of filenames of tracks to be expanded</li>
     * <li>{@link #EXTRA_TITLES_RES_ID TITLES_RES_ID}, the resource id for the string array of titles of tracks to be expanded</li>
     * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID DESCRIPTIONS_RES_ID}, the resource id for the string array of descriptions of tracks to be expanded</li>
     * <li>{@link #EXTRA_TRACK_TYPES_RES_ID TRACK_TYPES_RES_ID}, the resource id for the string array of types of tracks to be expanded</li>
     * <li>{@link #EXTRA_FILENAME FILENAME} and {@link #EXTRA_SAVE_AFTER_EXPANDING SAVE_AFTER_EXPANDING}, optionally specify a filename to save the playlist to</li>
     * </ul>
     * The playlist to be expanded is the last loaded playlist referenced by an
     * internal field that is also updated with the result of the expansion. If
     * a load request is queued a call to this action will not be made until
     * the load has completed.
     * 
     * @see IntentService
	 */
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /**
	 * Intent action used to cancel a load or expand task. This cancel action
	 * is not queued and has to be called using 
     * {@link android.content.Context#startService(Intent) Context.startService(Intent)}
     * 
     * @see android.content.Context#startService(Intent)
     * 
     * @see IntentService
	 */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	/**
	 * Intent action used to save the last playlist in a background thread
	 * to the file given by {@link #EXTRA_FILENAME FILENAME}.
	 *
	 * @see IntentService
	 */
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Broadcast Intent action when a playlist has been initialised from the given file.
     * 
     * @see LocalBroadcastManager#sendBroadcast(Intent)
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast Intent action when a playlist couldn't be loaded from the given file.
     * 
     * @see LocalBroadcastManager#sendBroadcast(Intent)
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast Intent action when a playlist has been saved.
     * 
     * @see LocalBroadcastManager#sendBroadcast(Intent)
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast Intent action when a playlist has been expanded
     * from the passed in parameters.
     * 
     * @see LocalBroadcastManager#sendBroadcast(Intent)
     */
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast Intent action for an error when loading, expanding or saving a playlist.
     * Error details can be found in these extras:
     * <ul>
     * <li>{@link #EXTRA_STATUS STATUS}, the name of the {@link PlaylistStatus}</li>
     * <li>{@link #EXTRA_FILENAME FILENAME}, given if a filename is known</li>
     * <li>{@link #EXTRA_PLAYLIST_ID PLAYLIST_ID}, given if a playlist id is known</li>
     * </ul>
     * 
     * @see LocalBroadcastManager#sendBroadcast(Intent)
     */
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Service intent extra to contain a playlist filename.
     *
     * @see #ACTION_LOAD
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    /**
     * Service intent extra to contain a string representation of a {@link PlaylistStatus}.
     * 
     * @see PlaylistStatus
     * @see #BROADCAST_ERROR
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    /** 
     * Service intent extra specifying the resource id of the string array
     * containing playlist filenames.
     *
     * @see #ACTION_EXPAND
     */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    /** 
     * Service intent extra specifying the resource id of the string array
     * containing playlist titles.
     *
     * @see #ACTION_EXPAND 
     */
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Service intent extra specifying the resource id of the string array
     * containing playlist descriptions.
     * 
     * @see #ACTION_EXPAND 
     */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Service intent extra specifying the resource id of the string array
     * containing playlist track types.
     * 
     * @see #ACTION_EXPAND 
     */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Service intent extra specifying whether the PlaylistManager should save a playlist
     * after expanding.
     * 
     * @see #ACTION_EXPAND 
     */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Service intent extra to contain the id of the playlist in broadcast
     * intents sent from the service.
     *
     * @see #BROADCAST_PLAYLIST_LOADED
     * @see #BROADCAST_PLAYLIST_EXPANDED
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Service intent extra to contain a playlist time to live in milliseconds.
     *
     * @see #ACTION_LOAD
     */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
