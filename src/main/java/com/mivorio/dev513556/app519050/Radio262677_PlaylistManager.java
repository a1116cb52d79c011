/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through readStatus and the is… helpers. The
 * playlist most recently loaded or expanded is kept in a static field that EXPAND and SAVE read,
 * so a successful LOAD has to come first. CANCEL is caught in onStartCommand on the main thread,
 * which flags the current loader and expander and stops the service; the worker checks those flags
 * after loading or expanding.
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

public class Radio262677_PlaylistManager extends IntentService {

	//Action constants
	private static String _ACTION = "com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.action";
	private static String _BROADCAST = "com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.broadcast";
	
	public static final String ACTION_LOAD = _ACTION + ".LOAD";
	public static final String ACTION_EXPAND = _ACTION + ".EXPAND";
	public static final String ACTION_SAVE = _ACTION + ".SAVE";
	public static final String ACTION_CANCEL = _ACTION + ".CANCEL";
	
	//Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	/**
	 * Carries a long. Zero or a negative value turns the age check in loadPlaylist off. When the
	 * extra is absent, onHandleIntent uses 24 hours instead.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the filename extra is not the empty string; savePlaylist then reports an
	 * error if the filename is null.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
	
	//Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = _BROADCAST + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = _BROADCAST + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = _BROADCAST + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = _BROADCAST + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = _BROADCAST + ".ERROR";
	
	//SharedPreferences filename
	public static final String SHARED_PREFS_NAME = "com.mivorio.dev513556.app519050.Radio262677.PlaylistManager";
	
	/**
	 * Reused by both loading and saving. It is volatile because onStartCommand and onDestroy
	 * change its state on the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand, and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value written by setStatus; sendErrorBroadcast and the not-loaded broadcast
	 * copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives the service instance that stopSelf or the end of the queue destroys,
	 * and later requests can still expand or save it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio262677_PlaylistManager() {
		super("Radio262677_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, unlike the 24-hour
	 * default used when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent res = new Intent(ACTION_LOAD, null, context, Radio262677_PlaylistManager.class);
        res.putExtra(EXTRA_FILENAME, filename);
        res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return res;
    }
	
	/**
	 * Returns a playlist only when loading neither failed nor was cancelled and the file is young
	 * enough; otherwise it returns null with the reason left in status. If the loader was
	 * cancelled without failing, status stays LOADING and the caller detects the cancel itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist res = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		long timeStarted = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!(loader.isCancelled() || loader.hasFailed())) {
        			// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
        			// timeStarted, the age exceeds the limit, so status becomes STALE and null is
        			// returned. A timestamp later than timeStarted gives a negative age, which is
        			// also STALE unless the check is off.
        			long playlistAge = timeStarted - loader.timestamp;
        			//Check whether the playlist's too old
        			if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
        				res = loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				// AudioService hears of the playlist before onHandleIntent stores it in
        				// currentPlaylist and broadcasts.
        				AudioService.onPlaylistLoaded(res);
        			} else {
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
        return res;
    }
	
	/**
	 * Reads the same preferences file and "STATUS" key that saveStatus writes, and falls back to
	 * UNKNOWN when nothing is stored. The stored value is always an enum name, so valueOf can
	 * parse it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			res = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return res;
	}

	/**
	 * Equals SHARED_PREFS_NAME followed by a dot.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.";
	}
	
	@SuppressWarnings("unused")
	static void setCurrentPlaylist(Playlist playlist) {
		Radio262677_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reports ERROR_SAVING plus an error broadcast for a null playlist, a null or empty filename,
	 * or an IOException. On success it reports SAVED plus a saved broadcast. It replaces the
	 * loader field, so a CANCEL arriving mid-save marks this save loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
	        setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
	        	return;
	        }
	        try {
				loader.save(this, filename);
		        setStatus(PlaylistStatus.SAVED);
		        sendSavedBroadcast(filename);
		        // Keeps the success path from falling through to the error reporting below.
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }        
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }
	
	/**
	 * The field and the persisted copy are always updated together, so readStatus and
	 * sendErrorBroadcast agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		saveStatus("STATUS", newStatus);
    }
    
    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is visible to readStatus once
				// setStatus returns.
				editor.commit();
			}
		}
    }

	/**
	 * Sends the status field as it stands, so callers set the status first. A null filename or id
	 * is simply left out of the intent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
	
	@SuppressWarnings("unused")
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than a live service, so they report the last
	 * status written, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	@SuppressWarnings("unused")
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus tmpStatus = readStatus(context);
		return ((tmpStatus == PlaylistStatus.LOADING) || (tmpStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus tmpStatus = readStatus(context);
		return ((tmpStatus == PlaylistStatus.SAVING) || (tmpStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, which relies on onCreate having run before
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked CANCELLED, and
		// the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}	
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so pollers see LOADING even for a request that
				// fails at once.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before being widened to
		        // long.
		        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); //Default is 24 hours
		
		        //If filename is invalid
		        if ((filename == null) || ("".equals(filename))) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	sendErrorBroadcast(filename, null);
		        	return;
		        }
		        
		        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		        
		        // A CANCEL handled in onStartCommand during loadPlaylist shows up here. This also
		        // covers the case where loadPlaylist left status at LOADING.
		        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	sendErrorBroadcast(filename, null);
		        	return;
		        }
		        
		        if (playlist != null) {
	                if (playlist != null) {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    
	                    // Stored only on success, so EXPAND and SAVE act on the last playlist that
	                    // actually loaded.
	                    currentPlaylist = playlist;
	                    
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
	                }
		        } else {
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // Carries STALE, NOT_FOUND, ERROR_LOADING or LOADING (after a cancel without
		            // failure), so receivers can tell why nothing loaded.
		            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(broadcastIntent);
		        }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// With no current playlist, the branch ends in ERROR_EXPANDING with an error
				// broadcast that has neither filename nor id.
				Playlist toExpand = currentPlaylist;
				
				Playlist expanded = null;
				if (toExpand != null) {
					// Each id defaults to 0, which is not a valid resource id, so getStringArray
					// below needs all four extras to be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Example: filename "a.pls" with the flag true saves after expanding, while
					// filename "" never saves whatever the flag says.
					boolean saveAfterExpanding = (!("".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    sendErrorBroadcast(null, toExpand.id);
	                    return;
					} else if (toExpand != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
	                            // The expanded playlist keeps the original's link, author,
	                            // description and image url. Its id and name come through the
	                            // constructor.
	                            expander.link = toExpand.link;
	                            expander.author = toExpand.author;
	                            expander.description = toExpand.description;
	                            expander.imageUrl = toExpand.imageUrl;
	                            
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
		
					// Catches a cancel that onStartCommand issued while tracks were being added or
					// built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, toExpand.id);
						return;
					}
					
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the expanded playlist, before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(expanded);
	                    if (expanded != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                        currentPlaylist = expanded;
	                        
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
	                    }
	                    
	                    // savePlaylist moves status on to SAVING and then to SAVED or
	                    // ERROR_SAVING, so EXPANDED is only transient here.
	                    if (saveAfterExpanding) savePlaylist(expanded, filename);
	                } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    sendErrorBroadcast(null, toExpand.id);
	                }
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid, and turns a missing
				// playlist or filename into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy instead of waiting behind it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
	
			//Cancel loader and expander objects if not null
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			//Stop the service
			stopSelf();
		}

		// The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
