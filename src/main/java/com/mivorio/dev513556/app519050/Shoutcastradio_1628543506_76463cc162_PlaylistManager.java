/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the app-wide current playlist in a static field and reports each outcome through local
 * broadcasts. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers
 * without binding to the service. A cancel request is caught in onStartCommand on the main thread
 * and flags the running loader or builder, which the worker checks after its blocking steps.
 * Expansion builds on whatever currentPlaylist holds, so a load or setCurrentPlaylist call has to
 * come first.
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

public class Shoutcastradio_1628543506_76463cc162_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string starts with the value returned by getActionPrefix, so a
     * receiver can match them by that prefix.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Shoutcastradio_1628543506_76463cc162.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Shoutcastradio_1628543506_76463cc162.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Shoutcastradio_1628543506_76463cc162.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Shoutcastradio_1628543506_76463cc162.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628543506_76463cc162.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628543506_76463cc162.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628543506_76463cc162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628543506_76463cc162.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Shoutcastradio_1628543506_76463cc162.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix without the class part; EXTRA_STATUS carries a
     * PlaylistStatus name and the *_RES_ID extras carry string-array resource ids read during
     * expansion.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file holding the last status under PREFS_STATUS; readStatus opens the same
     * file, so a status written by one service instance is still visible after that instance is
     * destroyed.
     */
    private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1628543506_76463cc162.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand; the load and expand branches check it after
     * their blocking steps.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager lbm;

    // Current playlist available to app
    private static Playlist currentPlaylist;

    public Shoutcastradio_1628543506_76463cc162_PlaylistManager() {
      super("Shoutcastradio_1628543506_76463cc162_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which turns the staleness check in loadPlaylist off, so an existing
     * file is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1628543506_76463cc162_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns the common start of every ACTION_ and BROADCAST_ string, e.g. ACTION_LOAD is this
     * prefix plus "action.LOAD"; the EXTRA_ keys do not start with it.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev513556.app519050.Shoutcastradio_1628543506_76463cc162.PlaylistManager.";
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. Every failure path sets
     * the status before broadcasting, because broadcastError and broadcastPlaylistNotLoaded copy
     * the current status into EXTRA_STATUS.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    		    setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Default 1 day
    			final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    	    	// A null or empty filename is reported as ERROR_LOADING without touching storage.
    	    	if ((filename == null) || ("".equals(filename))) {
    	            setStatus(PlaylistStatus.ERROR_LOADING);
    	            broadcastError(filename, null);
    	    	} else {
    	    		Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
    	    		// Cancellation wins over any result: even if a playlist was read it is
    	    		// dropped, CANCELLED_LOADING is reported and currentPlaylist stays as it was.
    	    		// The builder check also counts a builder left cancelled by an earlier expand
    	    		// in this instance.
    	    		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
    	    				|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
    	    		} else {
    	    		    // A null playlist means stale, not found, failed or cancelled inside the
    	    		    // loader; loadPlaylist already set the matching status, which the
    	    		    // not-loaded broadcast passes on.
    	    		    if (playlist != null) {
    	    		        broadcastPlaylistLoaded(playlist, filename);
    	    		    } else {
    	    		        broadcastPlaylistNotLoaded(filename);
    	    		    }
    	    		}
    	    	}
    		} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy so a concurrent setCurrentPlaylist cannot swap the base playlist
                // partway through the expansion.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;

                    final String basePlaylistId = basePlaylist.id;
                    // Each resource id is 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is off for an empty filename; a null filename with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? false
                            : intent
                                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false));

                    // A cancel already flagged stops here before any resources are read; the
                    // return skips the builder checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    } else {
                		Resources resources = getResources();
	                	if (resources != null) {
		                    // The expanded playlist keeps the base playlist's id and name, so
		                    // receivers matching on EXTRA_PLAYLIST_ID see the same id before and
		                    // after expansion.
		                    playlistBuilder = new Playlist.PlaylistBuilder(basePlaylistId,
		                    		basePlaylist.name);
		                    if (playlistBuilder != null) {
		                    	String filenames[] = resources.getStringArray(filesResId);
		                    	String titles[] = resources.getStringArray(titlesResId);
		                    	String descriptions[] = resources.getStringArray(descriptionsResId);
		                    	String trackTypes[] = resources.getStringArray(trackTypesResId);
		                    	
		                    	// Carry the base playlist's properties over to the expanded playlist
		                    	playlistBuilder.description = basePlaylist.description;
		                    	playlistBuilder.link = basePlaylist.link;
		                    	playlistBuilder.author = basePlaylist.author;
		                    	playlistBuilder.imageUrl = basePlaylist.imageUrl;
		                    	
		                    	// The four arrays are handed over in the order files, titles,
		                    	// descriptions, track types.
		                    	expandedPlaylist = playlistBuilder.addTracks(filenames, titles,
		                    			descriptions, trackTypes).build();
		                    }
	                	}
                    }
                    
                    // playlistBuilder may be null at this point
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        // A cancel that reached the builder during addTracks or build discards
                        // expandedPlaylist even if one was produced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // AudioService is told first, then broadcastPlaylistExpanded replaces
                            // currentPlaylist, and any save writes that same expanded object.
                            setStatus(PlaylistStatus.EXPANDED);

                        	AudioService.onPlaylistExpanded(expandedPlaylist);
                        	
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // Reached when getResources returned null or no playlist was built.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded at once so isSavingOrExpanding reports it while the save
                // runs; savePlaylist then ends in SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                ;   // Handled in onStartCommand()
    		}
    	}
    }
    
    /**
     * lbm has to be set here because every broadcast method sends through it and onHandleIntent
     * runs only after onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get the LocalBroadcastManager instance
        lbm = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Stops a pending or running loader or builder when the service goes away, except that the
     * loader is left alone while the status is SAVING, so a write in progress is not marked
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request instead of waiting behind it. The
     * intent is still passed to super, so it is also queued and reaches the empty cancel branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise turns the stored enum name
     * back into a PlaylistStatus with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && (prefs.contains(PREFS_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, so they reflect the last step recorded by any
     * service instance rather than a live check of work in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Sets the base for the next expand or save; a successful load or expand replaces it again.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /// PRIVATE METHODS ///

    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
    	// Returns a playlist only when the load neither failed nor was cancelled and passes the
    	// age check; otherwise returns null with the status at ERROR_LOADING, STALE or NOT_FOUND,
    	// or still LOADING when cancelled.
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
        	try {
                // Time is taken before loading so the load's own duration does not count toward
                // the file's age.
                long currentTime = System.currentTimeMillis();
        	    
        	    playlistLoader.load(this, filename);
    	        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    	            // Cancelled or failed operation
    	            if (playlistLoader.hasFailed()) {
    	                setStatus(PlaylistStatus.ERROR_LOADING);
    	            }
    	        } else {
        	        long timeSinceModified = currentTime - playlistLoader.timestamp;
        	        // Skipped when maxAgeMillisec is 0 or less. With the one-day default of
        	        // 86400000, a timestamp 25 hours old gives 90000000 > 86400000 and is STALE; a
        	        // timestamp in the future gives a negative age and is STALE too.
        	        if ((maxAgeMillisec > 0) && ((timeSinceModified < 0) || (timeSinceModified > maxAgeMillisec))) {
        	            setStatus(PlaylistStatus.STALE);
        	        } else {
        	            playlist = playlistLoader.getPlaylist(this);
            	        setStatus(PlaylistStatus.FRESH);

            	        // AudioService hears of the playlist before the load broadcast goes out
            	        // and before currentPlaylist is replaced.
            	        AudioService.onPlaylistLoaded(playlist);
        	        }
    	        }
        	} catch (FileNotFoundException fnfe) {
                // Caught before IOException because it is a subclass; a missing file counts as
                // NOT_FOUND, not as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
        	    ioe.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);        	    
            }
    	}
    	return playlist;
    }

    /**
     * Writes through a new loader wrapping the playlist, which replaces playlistLoader so a cancel
     * or onDestroy acts on the save rather than an earlier load. A null playlist or a null or
     * empty filename gives ERROR_SAVING without writing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	} else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
    	}
    }

    /**
     * commit writes synchronously on the calling thread, so the status is stored before the
     * broadcast that follows setStatus, and a receiver calling readStatus sees it.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell a cancel from an error by EXTRA_STATUS; filename and playlist id are added
     * only when not null.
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
        lbm.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
	    if (playlist != null) {
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before sending so a receiver calling getCurrentPlaylist gets the playlist
            // this broadcast announces.
            currentPlaylist = playlist;
            
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        lbm.sendBroadcast(broadcastIntent);
	    }
        
    }
    
    /**
     * Carries the status set by loadPlaylist, e.g. STALE or NOT_FOUND, so receivers know why no
     * playlist came.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        lbm.sendBroadcast(broadcastIntent);        
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
	    if (playlist != null) {
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As on load, the expanded playlist becomes current before the broadcast goes out.
            currentPlaylist = playlist;
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        lbm.sendBroadcast(broadcastIntent);
	    } 
        
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        lbm.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the in-memory and persisted status in step: the field feeds EXTRA_STATUS in
     * broadcasts, the preference feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }
    
}
