/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast. A static field holds the current playlist; it is set when a load
 * or expand succeeds, and expand and save read it, so one of those must have succeeded first. Each
 * step records its status both in a volatile field and in SharedPreferences, where the static read
 * helpers let other components see it. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or builder; onHandleIntent checks those flags after its
 * long steps.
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

public class Radio251617_PlaylistManager extends IntentService
{
	/**
	 * Prefix for both action names and broadcast names, and returned by getActionPrefix; the
	 * extras use a separate prefix.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Preferences file and key holding the status name; readStatus reads the same pair, so
	 * changing either one leaves readers seeing UNKNOWN.
	 */
	private static final String STATUS_PREFS = "com.mivorio.dev513556.app519050.Radio251617.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	// Actions a caller can use to interact with the PlaylistManager:
	static final String ACTION_LOAD_PLAYLIST = BROADCAST_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = BROADCAST_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = BROADCAST_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = BROADCAST_PREFIX + "action.CANCEL";
	
	// Extras for ACTION_LOAD_PLAYLIST:
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 ms. Used only when a load intent lacks the extra; createLoadIntent
	 * always sets 0, which turns the age check off.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000;  // 24 hours
	
	// Extras for ACTION_EXPAND_PLAYLIST:
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Filename extra, used by the load, expand and save actions and by the broadcasts:
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	// Playlist id extra of the broadcasts:
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// "Status" extra:
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
	 * it; setStatus mirrors every change into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives each service instance and can be read by other classes
	 * through getCurrentPlaylist.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Set only by a cancel intent on the main thread and never reset, so once set it stays true
	 * for this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile since the main thread may flag these while the worker thread replaces them; loader
	 * is reused for saving as well as loading.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Builds an explicit intent for this service; a max age of 0 skips the staleness check because
	 * loadPlaylist tests it only when greater than zero.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, 
                					null,	// URI of data
									context, 
									Radio251617_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);			// no maximum age

		return intent;
	}

	public Radio251617_PlaylistManager()
	{
		// The name is passed to IntentService for its worker thread.
		super("Radio251617_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper sends through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// If we're not currently saving, cancel a running loader
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{	
		// A null intent does nothing.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);	// playlist filename required
					broadcastError(filename, null);
				}
				else
				{
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// The cancel flags are checked only after loading has finished, so a cancelled
					// load still reports CANCELLED_LOADING, even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || 
									 (expander != null && expander.isCancelled()))	
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (newPlaylist != null)
						{
							broadcastPlaylistLoaded(filename, newPlaylist);
						}
						else
						{
							// The status extra tells receivers why, for example STALE, NOT_FOUND
							// or ERROR_LOADING as set inside loadPlaylist.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} 
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				String currentPlaylistId;
				Playlist newPlaylist = null;
				
				if (currentPlaylist != null)
				{
					currentPlaylistId = currentPlaylist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);		// can't expand null playlist
					broadcastError(null, null);
					return;
				}
				
				// All four array ids fall back to 0 when missing; the four arrays are passed
				// together to addTracks.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving; a null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterLoading = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// If we're cancelled, we'll stop without expanding the Playlist
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// The builder receives id and name directly; the lines below copy the
						// remaining metadata so the expanded playlist keeps it.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if (expander != null)
						{
							final String[] trackFilenames = resources.getStringArray(filesResId);
							final String[] trackTitles = resources.getStringArray(titlesResId);
							final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.link = currentPlaylist.link;
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							newPlaylist = expander.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
				
				// Catches a cancel that arrived during addTracks or build.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else
				{
					if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told first; the broadcast helper then replaces the
						// shared playlist before sending.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						// Broadcast "Playlist expanded"
						if (newPlaylist != null)
						{
							broadcastPlaylistExpanded(newPlaylist);
						}
						
						if (saveAfterLoading)
						{
							// Save the newly-expanded playlist
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Save the current playlist
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as soon as an intent arrives, so a cancel takes effect even
		// while the worker is busy with an earlier intent.
		final String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			// Stop the IntentService
			stopSelf();
		}

		// Every intent, cancel included, is then queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Broadcast "Playlist (filename) loaded"
	private void broadcastPlaylistLoaded(String filename, Playlist aPlaylist)
	{
		if (filename != null && aPlaylist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The shared playlist is replaced before sending, so receivers calling
			// getCurrentPlaylist see the new one.
			Radio251617_PlaylistManager.setCurrentPlaylist(aPlaylist);
			
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	// Broadcast "Playlist (filename) not loaded"
	private void broadcastPlaylistNotLoaded(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure occurred.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// Broadcast "Playlist expanded"
	private void broadcastPlaylistExpanded(Playlist aPlaylist)
	{
		if (aPlaylist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			Radio251617_PlaylistManager.setCurrentPlaylist(aPlaylist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	// Broadcast "Playlist (filename) saved"
	private void broadcastSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the current status name; filename and playlist id are added only when non-null, so
	 * receivers must handle either extra being absent.
	 */
	private void broadcastError(String filename, String currentPlaylistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Captured before load, so the time spent loading does not count towards the age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
	
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// With a max of 86400000 and a timestamp two days old, age is 172800000, which
					// exceeds the max, so the result is STALE and null; a timestamp in the future
					// gives a negative age and is also treated as stale.
					long ageMillis = currentTimeMillis - loader.timestamp;
		        	if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
		        	{
		        		setStatus(PlaylistStatus.STALE);
		        		return null;
		        	}
					// The playlist is fetched only once it has passed the age check.
					newPlaylist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				}
				else if (loader.hasFailed())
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
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist toSave, String filename)
	{
		// A missing playlist, null filename or empty filename fails at once, without touching
		// storage.
		if (toSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader is built around the playlist to write it; replacing the field means a
			// later cancel or onDestroy sees this saving loader.
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);	
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(PREFS_STATUS, status);
	}
	
	private void putStatus(String keyname, PlaylistStatus statusValue)
	{
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(keyname, statusValue.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			// Returns UNKNOWN if no status has ever been written, otherwise converts the stored
			// name back to the enum.
			readStatus = (prefs.contains(PREFS_STATUS)) ? PlaylistStatus.valueOf(
																			prefs.getString(PREFS_STATUS, 
																				PlaylistStatus.UNKNOWN.name()))
														: PlaylistStatus.UNKNOWN;
		}
		return readStatus;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		// These helpers read the persisted status instead of the field, so callers need only a
		// context and no service instance.
		return (readStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING || 
				readStatus == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING || 
				readStatus == PlaylistStatus.EXPANDING) ? true : false;
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Called from the loaded and expanded broadcasts, and open to other classes in the package.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		Radio251617_PlaylistManager.sharedPlaylist = newPlaylist;
	}
	
	public static String getActionPrefix() {
		return BROADCAST_PREFIX;
	}
}
