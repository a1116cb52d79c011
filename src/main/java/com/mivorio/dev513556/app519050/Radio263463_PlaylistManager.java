/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: LOAD reads a file through Playlist.PlaylistLoader and checks its age, EXPAND
 * builds a new playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist. LOAD and EXPAND store their result in the static currentPlaylist, which later
 * EXPAND and SAVE intents read, so a LOAD or setCurrentPlaylist call must come first. The status
 * field is only changed through setStatus, which also writes it to shared preferences so the
 * static readStatus, isLoading and isSaving helpers can see it from other components. CANCEL is
 * acted on in onStartCommand, which flags the running loader and expander.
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

public class Radio263463_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	
	private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final long SECS_PER_DAY = 86400;
	/**
	 * 86,400 × 1000 = 86,400,000 ms, the default maximum age of a LOAD request that carries no age
	 * extra.
	 */
	private static final long MILLISECS_PER_DAY = SECS_PER_DAY * 1000;
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev513556.app519050.Radio263463.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so a playlist loaded by one instance of the service is still there for EXPAND or
	 * SAVE handled by a later instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value setStatus wrote to preferences; sendError and the not-loaded
	 * broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio263463_PlaylistManager()
	{
		super("Radio263463_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filepath)
	{
		Intent intent = new Intent(Radio263463_PlaylistManager.ACTION_LOAD, null, context, Radio263463_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filepath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * Returns the playlist only when the file was read and is fresh enough, otherwise null. Stale,
     * missing and unreadable files set their own status. A cancelled read leaves the status
     * unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filepath, long maxAgeMillisecs)
    {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filepath);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 3,600,000 ms before now, age
                    // is 3,600,000, so the playlist is FRESH; a timestamp in the future gives a
                    // negative age and counts as STALE unless maxAge is 0 or less.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
                    {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that EXPAND starts from and SAVE writes without a LOAD
	 * intent.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty path, or an IOException from save, falls through to ERROR_SAVING and an
	 * error broadcast; success sets SAVED and sends PLAYLIST_SAVED with the path.
	 */
	private void savePlaylist(Playlist playlist, String filepath)
	{
		if ((playlist != null) && (filepath != null) && !"".equals(filepath))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filepath);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filepath);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filepath, null);
	}

	/**
	 * The field and the preference are updated together; saveStatus uses commit, which writes
	 * synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

    private void sendPlaylistSaved(String filepath)
    {
    	{
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filepath);
    	broadcastManager.sendBroadcast(intent);
    	}
    }
    
    private void saveStatus(String statusName, PlaylistStatus status)
    {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(statusName, status.name());
				prefsEditor.commit();
			}			
		}
    }

    /**
     * Receivers tell which step failed from the status set just before the call; the filename and
     * playlist id extras are only added when non-null.
     */
    private void sendError(String filepath, String playlistId)
    {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
       	intent.putExtra(EXTRA_STATUS, status.name());
       	if (filepath != null)
    	{	
    		intent.putExtra(EXTRA_FILENAME, filepath);
    	}
       	if (playlistId != null)
    	{	
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
       	broadcastManager.sendBroadcast(intent);    	
    }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper context)
	{
		// True only while an EXPAND intent is being handled.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING also counts as loading.
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING also counts as saving, since an expansion may end with a save.
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
        super.onCreate();
        // Every broadcast helper uses this manager, and Android calls onCreate before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
    {
    	// Don't cancel the loader while a playlist file is being saved
    	if (status != PlaylistStatus.SAVING)
    	{
	    	if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
	    	{
	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	// The expander is cancelled only when running or pending; a finished one is left alone.
    	if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
    	{
    		playlistExpander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	// Runs on the worker thread, so each branch may block while reading, building or writing.
    	if (intent != null)
    	{
    	    final String action = intent.getAction();
    	    if (ACTION_LOAD.equals(action))
    	    {
            	// LOADING is stored before the filename is checked, so an empty path still moves
            	// the stored status on to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filepath = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if ((filepath == null) || "".equals(filepath))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	sendError(filepath, null);
                	return;
                }
                else
                {
                	Playlist playlist = loadPlaylist(filepath, maxAgeMillisecs);
                	// Cancellation is checked before the result, so a cancel that arrives while
                	// loading reports CANCELLED_LOADING even if a playlist came back.
                	if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		sendError(filepath, null);
                		return;
                	}
    	            else if (playlist != null)
    	            {
	                    if (playlist != null)
	                    {
	                    	Intent loadedIntent = new Intent();
	                    	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// Stored before the broadcast so a receiver calling getCurrentPlaylist
	                    	// gets the new playlist.
	                    	currentPlaylist = playlist;
	                    	loadedIntent.putExtra(EXTRA_FILENAME, filepath);
	                    	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    	broadcastManager.sendBroadcast(loadedIntent);
	                    }
    	            	return;
    	            }
                    else
                    {
	                	// Covers stale, missing and unreadable files and cancelled reads;
	                	// EXTRA_STATUS says which.
	                	Intent notLoadedIntent = new Intent();
	                	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                   	notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
	                   	notLoadedIntent.putExtra(EXTRA_FILENAME, filepath);
	                	broadcastManager.sendBroadcast(notLoadedIntent);
    	            	return;
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist expandedPlaylist = null;
    			Playlist sourcePlaylist = currentPlaylist;
    			// With nothing loaded there is no id to report, so the error broadcast carries
    			// neither filename nor id.
    			if (sourcePlaylist == null)
    			{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				sendError(null, null);
    				return;
    			}
    			String sourcePlaylistId = sourcePlaylist.id;
				int audioFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int audioTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int audioDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int audioTrackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filepath = intent.getStringExtra(EXTRA_FILENAME);
    			// False when the path is empty or the extra is absent; a null path passes this
    			// check, and savePlaylist then reports ERROR_SAVING.
    			boolean saveAfterExpanding = !"".equals(filepath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	// A cancel received earlier stops the expansion before any resources are read.
            	if (this.cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   	sendError(null, sourcePlaylistId);
                   	return;
            	}
            	else if (sourcePlaylist != null)
            	{
                    Resources resources = this.getResources();
					if (resources != null)
					{
						// The builder keeps the source id and name. The link, author, description
						// and image url are copied below, and the four resource arrays become items.
						playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);	
						if (playlistExpander != null)
						{
								String[] audioFiles = resources.getStringArray(audioFilesResourceId);
								String[] audioTitles = resources.getStringArray(audioTitlesResourceId);
								String[] audioDescriptions = resources.getStringArray(audioDescriptionsResourceId);
								String[] audioTrackTypes = resources.getStringArray(audioTrackTypesResourceId);
								playlistExpander.link = sourcePlaylist.link;
		    					playlistExpander.author = sourcePlaylist.author;
		    					playlistExpander.description = sourcePlaylist.description;
		    					playlistExpander.imageUrl = sourcePlaylist.imageUrl;
		           				expandedPlaylist = playlistExpander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
						}
					}
            	}
            	// A cancel during addTracks or build reports CANCELLED_EXPANDING even if a
            	// playlist was returned.
            	if ((playlistExpander != null) && playlistExpander.isCancelled())
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   	sendError(null, sourcePlaylistId);
                   	return;
            	}
            	else if (expandedPlaylist != null)
                {
                	// AudioService is told about the expansion before the broadcast, and
                	// currentPlaylist is replaced so a following SAVE writes the expanded
                	// playlist.
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                    	Intent expandedIntent = new Intent();
                    	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	currentPlaylist = expandedPlaylist;
                    	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    	broadcastManager.sendBroadcast(expandedIntent);            		
                    }
                    if (saveAfterExpanding)
                    {
                    	savePlaylist(expandedPlaylist, filepath);
                    }
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendError(null, sourcePlaylistId);
                }
    	    }
    		else if (ACTION_SAVE.equals(action))
    		{
    			// savePlaylist sets SAVING again when its arguments are valid and moves on to
    			// SAVED or ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
        		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    		}
    		else if (ACTION_CANCEL.equals(action))
    		{
    			// Cancelling is handled in onStartCommand
    		}
        }
    }

	/**
	 * onStartCommand runs on the main thread as soon as the intent arrives, so it can flag work
	 * that onHandleIntent is still doing on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel running work right away instead of waiting for the queued intent
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				// The loader is stopped by setting its state directly.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// The CANCEL intent is still passed to super and queued, and onHandleIntent does
			// nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
