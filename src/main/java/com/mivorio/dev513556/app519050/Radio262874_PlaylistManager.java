/*
 * Runs playlist jobs in the background: it loads a playlist from a file and checks its age,
 * expands the in-memory playlist with tracks from resource string arrays, and saves it to a file.
 * Each job is reported through local broadcasts. Each job's progress is written to
 * SharedPreferences as a status name. Requests arrive as intents and are handled one at a time on
 * the IntentService worker thread. Cancel requests are caught earlier, on the main thread, in
 * onStartCommand, and flag the running loader or builder. The current playlist lives in a static
 * field that the static helpers read and replace.
 */
package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Callers build intents from the ACTION_ and EXTRA_ constants and listen for the BROADCAST_
 * actions through LocalBroadcastManager, since every result is sent through broadcastManager.
 */
public class Radio262874_PlaylistManager extends IntentService
{
	// actions
	protected static final String ACTION_LOAD   = "com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE   = "com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.action.CANCEL";
	
	// intent extras
	protected static final String EXTRA_FILENAME                = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	/**
	 * Read only by LOAD; a value of zero or less turns the staleness check in loadPlaylist off.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// broadcasts
	protected static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR               = "com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.ERROR";
	/**
	 * Set on loaded, expanded and error broadcasts so receivers can tell which playlist the result
	 * concerns.
	 */
	protected static final String EXTRA_PLAYLIST_ID             = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus enum name, which receivers can turn back into the enum.
	 */
	protected static final String EXTRA_STATUS                  = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
	
	// preferences
	private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Radio262874.PlaylistManager";
	/**
	 * Preferences key that setStatus writes and readStatus reads, so other components can see
	 * progress without binding to the service.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	// static members
	private static Playlist sharedPlaylist;
	
	// dynamic members
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * changes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request; LOAD and EXPAND check it after their long steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so a cancel or onDestroy on the main thread can reach the builder or loader
	 * of the job in progress.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	
	// general
	
	public Radio262874_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio262874_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is acted on here because onHandleIntent takes intents in order and would see
			// it only after the current job ends.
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
				
				// The service stops once its queued intents are handled, not in the middle of one,
				// so the running job sees the flags set above and returns on its own.
				stopSelf();
			}
		}
		
		// Every intent, cancel included, is still queued for onHandleIntent; the cancel then
		// reaches the empty branch there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish when the service is destroyed, while a pending or
		// running load is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending() || loader.isRunning())))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && ((expander.isPending() || expander.isRunning())))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	// service implementation
	
	@Override protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// configured playlist's max age in milliseconds, one day by default
				final long extraMaxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// An empty or missing name ends the job with ERROR_LOADING, and the error
				// broadcast then carries no playlist id.
				if ((filename  == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				// loadPlaylist sets the status itself and returns null for every result except a
				// fresh playlist.
				Playlist playlist = loadPlaylist(filename, extraMaxAgeMilliseconds);
				
				// return if loading was cancelled
				if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
				{
					// Checked after loading because the load runs in this same thread and can only
					// be flagged, not interrupted.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// broadcast failure to load playlist
				if (playlist == null)
				{
					// The status extra tells receivers why nothing was loaded, for example STALE
					// for a file older than the max age or NOT_FOUND for a missing file.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Stored before sending, so receivers that call getCurrentPlaylist on the
				// broadcast already get the new playlist.
				sharedPlaylist = playlist;
				
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken once so that a setCurrentPlaylist call during the build does not change
				// the source playlist.
				final Playlist oldPlaylist = sharedPlaylist;
				
				// if no playlist is stored in memory, can't expand
				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String oldPlaylistId = oldPlaylist.id;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING after the expanded broadcast.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist newPlaylist = null;
				Resources resources;
				
				// report cancellation; the playlist stays unexpanded
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				// expand playlist with info from res arrays
				else if ((oldPlaylist != null) && ((resources = getResources()) != null))
				{
					// The builder keeps the old id and name, and the copied fields keep the old
					// metadata with the new tracks.
					expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
					if (expander != null)
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// The builder gets only the id and name, so the other metadata is copied
						// over by hand before the tracks from the four arrays are added.
						expander.imageUrl = oldPlaylist.imageUrl;
						expander.link = oldPlaylist.link;
						expander.description = oldPlaylist.description;
						expander.author = oldPlaylist.author;
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				
				// return if expanding was cancelled
				if ((expander != null) && (expander.isCancelled()))
				{
					// The builder may have been cancelled from onStartCommand or onDestroy while
					// the tracks were being added.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before the shared
					// playlist is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					sharedPlaylist = newPlaylist;
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					
					if (saveAfterExpanding)
					{
						// The save runs in the same worker job, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					// Reached when no playlist was built, for example when getResources returned
					// null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				
				return;
			}
			
			else if (ACTION_SAVE.equals(action))
			{
				// Set before the null check in savePlaylist, so a missing playlist still ends as
				// ERROR_SAVING rather than leaving the old status.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
				return;
			}
			
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * A null playlist, a null or empty filename or an IOException ends with ERROR_SAVING and an
	 * error broadcast; success ends with SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the field, where onDestroy sees it while the status is SAVING and leaves
			// it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			
			// save playlist to file
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				// Control falls through to the error report below.
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Only a fresh playlist is returned. In any other case it returns null with the status giving
	 * the reason, except that a cancelled load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long extraMaxAgeMilliseconds)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return playlist;
		}
		
		// load playlist from file
		try
		{
			// The time is taken before the file is read, so slow reading does not add to the
			// measured age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			long age = now - loader.timestamp;
			// With the default max age of 86400000 and a file stamped 90000000 ms earlier, age
			// 90000000 exceeds the limit and gives STALE. A stamp in the future gives a negative
			// age, which also counts as STALE.
			if ((extraMaxAgeMilliseconds > 0) && ((age < 0) || (age > extraMaxAgeMilliseconds)))
			{
				// playlist is older than the max age
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException ex)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void writeStatus(String key, PlaylistStatus status)
	{
		// MODE_PRIVATE keeps the file readable only by this app, which is all the static readers
		// need.
		android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes at once, so a readStatus call right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void setStatus(final PlaylistStatus status)
	{
		// The field feeds the status extra of broadcasts, and the stored copy feeds the static
		// readers.
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this is called, because the broadcast reports the current
		// field value.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// static management
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// Expansion counts as loading as well, so a caller waiting for a load also waits for an
		// expansion.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// Expansion counts as saving too, since it may end with a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Without a stored key the result is UNKNOWN, for example before any job has run.
		if ((prefs != null) && (prefs.contains(KEY_STATUS)))
		{
			final String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return sharedPlaylist;
	}
	
	/**
	 * Replaces the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio262874_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so loads started from this intent never
		// end as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getKeyPrefix()
	{
		return PREFS_NAME + ".";
	}
}
