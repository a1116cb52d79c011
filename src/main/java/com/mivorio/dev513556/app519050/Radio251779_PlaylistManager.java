/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts and through a status that is kept in memory
 * and also written to private shared preferences. onHandleIntent picks the work from the intent
 * action. Load reads a file through a PlaylistLoader and checks its age. Expand rebuilds the
 * current playlist through a PlaylistBuilder, using four resource string arrays. Save writes the
 * current playlist to a file. The static currentPlaylist receives each successful load or expand
 * and is the input to expand and save. Cancel requests arrive through onStartCommand, which stops
 * the loader and builder while a request is in progress.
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
 * An {@link IntentService} that loads, expands and saves playlists in the background.
 */
public class Radio251779_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance for as long as the process lives. It is written
	 * by a successful load, by expand and by setCurrentPlaylist, and read by the expand and save
	 * actions.
	 */
	private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * setStatus keeps it equal to the persisted preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel request in onStartCommand. After that, every load and
     * expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader is active, for either a read or a write. This lets onStartCommand and
     * onDestroy reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService.
     */
    public Radio251779_PlaylistManager() {
        super("Radio251779_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a saved copy of any age is
     * accepted. When the extra is absent, onHandleIntent uses one day instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(Radio251779_PlaylistManager.ACTION_LOAD, null, context, Radio251779_PlaylistManager.class);
    	intent.putExtra(Radio251779_PlaylistManager.EXTRA_FILENAME, fileName);
    	intent.putExtra(Radio251779_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 0L);
    	return intent;
    }

    /**
     * Returns a playlist only if the read succeeds and is young enough. Otherwise it returns null,
     * and the status set here explains why. The exception is a cancelled read, which leaves the
     * caller's status in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	Playlist playlist = null;
        
        // Stored in the field before load starts, so a cancel request can set its state while the
        // read is in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// Taken before the read, so the age is measured from when loading began rather
        		// than when it finished.
        		long now = System.currentTimeMillis();
        		loader.load(Radio251779_PlaylistManager.this, fileName);
        		// A cancelled read returns null and leaves the status set by the caller unchanged;
        		// a failed one sets ERROR_LOADING.
        		if (!loader.isCancelled() && !loader.hasFailed()) {
        			long diff = now - loader.timestamp;
        			// Example: with a max age of 86400000 and a saved timestamp two hours back,
        			// diff is 7200000, which is in range, so the result is FRESH. A timestamp in
        			// the future makes diff negative, which gives STALE.
        			if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) {
        				playlist = loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				
        	    	    	// AudioService is told about the playlist before onHandleIntent sends
        	    	    	// BROADCAST_PLAYLIST_LOADED.
        	    	    	AudioService.onPlaylistLoaded(playlist);
        			} else {
        				playlist = null;
        				setStatus(PlaylistStatus.STALE);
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

        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status; 
    }
    
    /**
     * Shared by the action and broadcast names below. The extra names use their own literal prefix
     * instead.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.";
    }
    
    /**
     * Built at class initialisation by calling getActionPrefix.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
	/**
	 * Every path ends in exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with
	 * ERROR_SAVING. A null playlist, or a null or empty file name, goes straight to the error path
	 * without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
		
			// Replaces the field. While the status is SAVING, onDestroy leaves this loader
			// running, so a write is not cut short.
			loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
	        	try {
	        		loader.save(Radio251779_PlaylistManager.this, fileName);
	        		setStatus(PlaylistStatus.SAVED);
	        		
	        		broadcastPlaylistSaved(fileName);				

					// The return skips the shared error reporting below, which every other path
					// reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Writing both copies lets the static isLoading, isSaving and isExpanding see the status from
	 * other components. commit is synchronous, which is acceptable on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
    
	/**
	 * Uses the same preferences file and key that readStatus reads.
	 */
	private void saveStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Takes the reason from the current status field, so callers must call setStatus first. Each
	 * id extra is added only when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the last state written by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = Radio251779_PlaylistManager.readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }

	/**
	 * Also counts EXPANDING, since an expand works from a playlist that loading produced.
	 */
	static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = Radio251779_PlaylistManager.readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
	
    /**
     * Also counts EXPANDING, because an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = Radio251779_PlaylistManager.readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	@Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Must be set before any request is handled, since every broadcast goes through it.
    	// IntentService calls onCreate before the worker receives intents.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
     }
     
    @Override
    public void onDestroy() {
    	// A loader that is still reading is marked cancelled, but not while saving, so a file
    	// write in progress is not interrupted.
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
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
            	
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
            	
                if (fileName != null && !"".equals(fileName)) {
                	final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    
                    // The cancellation checks come before the null check, because a cancelled read
                    // also returns null and would otherwise be reported as NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(fileName, null);
                	} else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later EXPAND and SAVE requests work from this playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                	} else {
                        // The status extra carries the reason loadPlaylist left, such as STALE or
                        // NOT_FOUND.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                	}
                } else {
                	// A null or empty file name never reaches the loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expand needs an earlier successful load or a call to setCurrentPlaylist. Without
                // one, the request ends in ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                	final String playlistId = playlist.id;
                    
                    // Each ID is passed to getStringArray, and an ID of 0 names no resource.
                    // Callers therefore supply all four IDs.
                    final int filesResId = intent.getIntExtra(Radio251779_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Radio251779_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Radio251779_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Radio251779_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(Radio251779_PlaylistManager.EXTRA_FILENAME);
                    // A missing file name is not the empty string, so it still allows saving.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(Radio251779_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false); 
                    
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
                	} else {
                		if (playlist != null) {
                        	Resources resources = getResources();
                    		if (resources != null) {
                    			// Stored in the field so a cancel request can stop addTracks while
                    			// it runs. The id and name go to the constructor, and the other
                    			// metadata is copied over next.
                    			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    			if (expander != null) {
                            		String[] files = resources.getStringArray(filesResId);
                            		String[] titles = resources.getStringArray(titlesResId);
                            		String[] descriptions = resources.getStringArray(descriptionsResId);
                            		String[] trackTypes = resources.getStringArray(trackTypesResId);

                            		expander.link = playlist.link;
                            		expander.description = playlist.description;
                            		expander.author = playlist.author;
                            		expander.imageUrl = playlist.imageUrl;


                            		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    			}
                    		}
                		}
                	}
                	
                	// A builder cancelled during the build takes precedence over whatever build
                	// returned.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	} else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		
                		// AudioService gets the expanded playlist before the broadcast is sent and
                		// before currentPlaylist is replaced.
                		AudioService.onPlaylistExpanded(expandedPlaylist);
                		
                    	if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    	
                		// savePlaylist sends its own broadcast, so the status finishes as SAVED or
                		// ERROR_SAVING rather than EXPANDED.
                		if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                            return;
                		}
                	} else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING
                // and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(Radio251779_PlaylistManager.EXTRA_FILENAME);
                
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Just a message to cancel, if anything is running.
            	// Will be handled by onStartCommand()
            }
        }
    }

    @Override  
    public int onStartCommand(final Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel takes effect while
    	// the worker is still busy. The cancel intent is then passed to super, queued, and ignored
    	// by onHandleIntent.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
    		// Requests shutdown, which leads to onDestroy cancelling any loader or builder that is
    		// still pending or running.
    		stopSelf();
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
