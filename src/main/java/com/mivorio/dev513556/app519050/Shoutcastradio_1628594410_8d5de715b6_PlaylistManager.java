/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests act at once in onStartCommand on the main thread by flagging the running loader
 * or builder. Each step records its status in a volatile field, used in broadcast extras, and in
 * private shared preferences, which the static getters read so other components can poll progress.
 * Results go out as local broadcasts. The static currentPlaylist links the steps: a successful
 * load or expand stores the playlist there, and expand and save work on whatever it holds, so a
 * load or setCurrentPlaylist call must come first.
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
 * Loads, expands and saves playlists. A playlist is expanded using string array resources
 * that hold the files, titles, descriptions and track types of its items.
 */
public class Shoutcastradio_1628594410_8d5de715b6_PlaylistManager extends IntentService {

	// Preference/extra name constants:
	
	private static final String NAME = "PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6."+NAME+".";
	private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050."+NAME+".";
	private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6."+NAME;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
    private static final String PREF_STATUS = "STATUS";
    
	// Intent to pass to startService() to load the specified playlist filename
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // By default always pulled from disk cache if it's there
    	return intent;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it answers from any component
	 * even when no service instance exists. It returns UNKNOWN until the first status has been
	 * committed; the stored string is always an enum name written by saveStatus, so valueOf maps
	 * it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving because an expansion ends in a save when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must run
	 * before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread; loadPlaylist and savePlaylist each put a new loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	
	/** The playlist that was last loaded or expanded */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	public Shoutcastradio_1628594410_8d5de715b6_PlaylistManager() {
		super("Shoutcastradio_1628594410_8d5de715b6_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread for each startService call before the intent is queued, so a
    	// cancel takes effect while an earlier request is still running in onHandleIntent instead
    	// of waiting behind it.
    	if (intent != null) {
    		final String action = intent.getAction();
     		if (ACTION_CANCEL.equals(action)) {
    			// Cancel service and set cancelled flag so any running operation(s) will stop at the 
    			// next convenient opportunity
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
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			Playlist playlist;
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// When the extra is absent the limit is 86,400,000 ms (24 hours); createLoadIntent
    			// always sets 0, which skips the age check.
    			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000 /* 24 hrs */);
    			if (filename != null && !"".equals(filename)) {
    				playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING through BROADCAST_ERROR even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			} else if (playlist == null) {
	        			// The broadcast carries the status loadPlaylist left, for example STALE
	        			// when a 30-hour-old file meets the 24-hour default, or NOT_FOUND when no
	        			// file exists.
	        			Intent statusIntent = new Intent();
	        			statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			statusIntent.putExtra(EXTRA_STATUS, status.name());
		      			statusIntent.putExtra(EXTRA_FILENAME, filename);
		   	      		broadcastManager.sendBroadcast(statusIntent);
	        		} else {
		     			if (playlist != null) {
			    			// Other filters may want to know the playlist has been loaded
			     			Intent broadcast = new Intent();
			     			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			     			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			     			// Stored before the broadcast so receivers that call
			     			// getCurrentPlaylist see the new playlist.
			     			currentPlaylist = playlist;
			     			broadcast.putExtra(EXTRA_FILENAME, filename);
			     			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			      			broadcastManager.sendBroadcast(broadcast);
		     			}
	        		}
    			} else {
    				// A null or empty filename fails without touching storage.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist pl = null;
    			// Read once into a local so a concurrent setCurrentPlaylist cannot change the
    			// playlist partway through the expansion.
    			final Playlist activePlaylist = currentPlaylist;
    			if (activePlaylist != null) {
    				final String playlistId = activePlaylist.id;
	    			// A missing extra leaves its id at 0, which is never a valid Android resource
	    			// id, so all four extras must be supplied for getStringArray to succeed.
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			final boolean saveAfterExpand;
	    			// A null filename also passes this test; if saving is requested it reaches
	    			// savePlaylist, which reports ERROR_SAVING.
	    			if (!"".equals(filename)) {
	    				saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			} else {
	    				saveAfterExpand = false;
	    			}
					if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, activePlaylist.id);
	    				return;
	    			} else {
	    				if (activePlaylist != null) {
	    					Resources res = getResources();
	    					if (res != null) {
			    				// The header fields are copied from the active playlist so the
			    				// expanded playlist keeps its link, author, description and image.
			    				expander = new Playlist.PlaylistBuilder(activePlaylist.id, activePlaylist.name);
				     			if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
						     		String[] descriptions = res.getStringArray(descriptionsResId);
						     		String[] trackTypes = res.getStringArray(trackTypesResId);
				     				expander.link = activePlaylist.link;
				     				expander.author = activePlaylist.author;
				     				expander.description = activePlaylist.description;
				     				expander.imageUrl = activePlaylist.imageUrl;
									pl = expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
				     			}
	    					}
	    				}
	    			}
    				// A cancelled builder takes priority over a built playlist, so the result is
    				// CANCELLED_EXPANDING even if build returned one.
    				if (expander != null && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			} else if (pl != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// AudioService is notified before currentPlaylist is replaced and before
	    				// the broadcast goes out.
	    				AudioService.onPlaylistExpanded(pl);
	     				if (pl != null) {
	     					// Let the activity know the expansion has completed
			     			Intent broadcast = new Intent();
			     			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			     			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			     			currentPlaylist = pl;
			    			broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			      			broadcastManager.sendBroadcast(broadcast);
	    	      			// Saving follows the EXPANDED broadcast, so the status then moves on
	    	      			// to SAVED or ERROR_SAVING with a second broadcast.
	    	      			if (saveAfterExpand) {
	    	      				savePlaylist(pl, filename);
	    	      			}
	     				}
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
    			} else {
    				// With no current playlist the error carries neither filename nor playlist id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
     		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// savePlaylist sets SAVING again and reports ERROR_SAVING if currentPlaylist is
    			// null.
    			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Cancelling is handled in onStartCommand()
    		}
    	}
	}
	
	/**
	 * The error flag starts true and is cleared only after loader.save returns, so a null
	 * playlist, a null or empty filename or an IOException all end in ERROR_SAVING and a
	 * BROADCAST_ERROR carrying the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean savePlaylistError = true;
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; onDestroy leaves it
			// running while status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
				try {
					if (loader != null) {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						savePlaylistError = false;
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
		}
		if (savePlaylistError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onStartCommand or the worker thread, so every
		// broadcast helper can rely on this being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop a running load or expansion; a save in progress is not cancelled
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns a playlist only when the file loads without failure or cancellation and is young
	 * enough; otherwise it returns null with a status explaining why, except that a cancelled load
	 * leaves LOADING for the caller's cancel check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so time spent reading the file does not count toward its
				// age.
				long curTime = System.currentTimeMillis();
				loader.load(this, filename);
					if (!loader.isCancelled() && !loader.hasFailed()) {
						// Check the age of the saved file (if a maximum age is specified)
						long age = curTime - loader.timestamp;
						// A limit of 0 or less accepts any age; otherwise the age must fall in
						// 0..limit, so a future timestamp counts as STALE. Example: limit
						// 86,400,000 and a file saved an hour earlier gives age 3,600,000, which
						// is FRESH.
						if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							// Saved file is older than the maximum age
							setStatus(PlaylistStatus.STALE);
						}
					} else if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILENAME, filename);
  		broadcastManager.sendBroadcast(statusIntent);
	}
	
    /**
     * commit writes synchronously, so the status is persisted before the matching broadcast is
     * sent.
     */
    private void saveStatus(String pref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Callers set the status first because it is read from the field; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
   		broadcastManager.sendBroadcast(broadcastIntent);
    }

}
