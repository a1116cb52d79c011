/*
 * Loads a playlist from a named file, adds tracks to the current playlist from string-array
 * resources, and saves playlists to a file, each on the IntentService worker thread.
 * onHandleIntent dispatches the load, expand and save intents, and reports each result as a local
 * broadcast. Every step records a PlaylistStatus in the volatile status field and in private
 * SharedPreferences, so the static helpers getStatus, isLoading and isBusy can read it from other
 * components. The loaded or expanded playlist is kept in a static field shared by all instances
 * and is also handed to AudioService. Cancel intents are caught in onStartCommand on the calling
 * thread, which sets flags that the worker checks.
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

public class Shoutcastradio_1627155748_c05edcf05c_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name begins with this prefix, and getActionPrefix exposes it so
	 * that receivers can match on it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";

	public static final String STATUS_PREFS = "com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager";
	public static final String KEY_STATUS = "STATUS";

	/**
	 * Reads the persisted status rather than the instance field, so any context in the app can
	 * query it. The result is UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as busy in isBusy, so both checks are true while
	 * tracks are being added.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

    // Must create a default constructor
    public Shoutcastradio_1627155748_c05edcf05c_PlaylistManager()
	{
		// Used to name the worker thread, important only for debugging.
		super("Shoutcastradio_1627155748_c05edcf05c_PlaylistManager");
	}

	@Override public void onCreate()
	{
		super.onCreate();
		// The broadcaster is created here, before any intent is handled, and every broadcast in
		// this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is one day, but createLoadIntent always passes 0,
				// which turns off the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips loading entirely and is reported as ERROR_LOADING
				// in an error broadcast.
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked only after loadPlaylist returns. A cancel from any
					// of the three sources discards the result and reports CANCELLED_LOADING. The
					// cancelled flag is never cleared within an instance, so later loads in the
					// same instance also take this branch.
					if ((cancelled) || (playlistTask != null && playlistTask.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored in the static field so that later EXPAND and SAVE intents,
							// and getCurrentPlaylist callers, work on this playlist.
							currentPlaylist = playlist;

							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(i);
						}
						else
						{
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(i);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local shadows the static field. It holds whatever the last load, expand or
				// setCurrentPlaylist stored there.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;

					// A missing extra yields resource id 0, which is then passed straight to
					// getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the extra is true and the filename is not
					// empty. A null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder is kept in a field so that onStartCommand or onDestroy
							// can cancel it from another thread while tracks are being added.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								// The four arrays are passed to addTracks in this same order:
								// files, titles, descriptions, track types.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Carry the playlist's own properties over to the expanded playlist.
								Playlist.PlaylistBuilder builder = expander;
								builder.author = currentPlaylist.author;
								builder.imageUrl = currentPlaylist.imageUrl;
								builder.description = currentPlaylist.description;
								builder.link = currentPlaylist.link;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel seen after building wins over a built playlist, so a cancelled
					// expansion is never delivered.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; the static field is replaced
						// just below.
						AudioService.onPlaylistExpanded(playlist);

						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.currentPlaylist = playlist;

						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						// The expanded broadcast goes out before the optional save, so receivers
						// see the expansion before the saved or error broadcast.
						broadcaster.sendBroadcast(i);

						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again. It reports ERROR_SAVING when there is no current
				// playlist or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the thread that delivers the intent, not the worker, so a cancel takes
		// effect while an earlier intent is still being handled. The intent is still queued by
		// super afterwards, and onHandleIntent ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistTask != null)
					playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is marked cancelled only while no save is in progress. A pending or running
	 * builder is cancelled in every case.
	 */
	@Override public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistTask != null)
			{
				if (playlistTask.isPending())
					playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				else if (playlistTask.isRunning())
					playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending())
				expander.cancel();
			else if (expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Mirrors the last setStatus call. broadcastError and onDestroy read it, so each status change
	 * must go through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * One field serves both loading and saving, and a save replaces the loader that a load left
	 * behind.
	 */
	private volatile Playlist.PlaylistLoader playlistTask;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Written in onStartCommand and read on the worker thread, which is why these fields are
	 * volatile.
	 */
	private volatile boolean cancelled;

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		playlistTask = new Playlist.PlaylistLoader();
		
		if (playlistTask != null)
		{
			try
			{
				// The start time is taken before the file is read, so slow reading does not make
				// the playlist look older.
				long start = System.currentTimeMillis();
				
				playlistTask.load(this, filename);
				
				// If the loader was cancelled without failing, neither branch runs, the status
				// stays LOADING and the result is null.
				if ((!playlistTask.isCancelled()) && (!playlistTask.hasFailed()))
				{
					// Calculate the age of the playlist. If it's too old, fail now.
					long age = start - playlistTask.timestamp;
					if (maxAge <= 0 || (age >= 0 && (age <= maxAge)))
					{
						result = playlistTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistTask.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist( Playlist playlist, String filename )
	{
		// Success returns early from inside the try. A rejected argument or an IOException falls
		// through to ERROR_SAVING and an error broadcast.
		if ( playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistTask = new Playlist.PlaylistLoader(playlist);
			if (playlistTask == null)
				return;
			try
			{
				playlistTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes both the field and the preferences, so the running instance and the static readers
	 * agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString(key, status.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value as soon as setStatus returns.
				e.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra takes the current field, so callers set the status first, as each
		// caller here does.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(i);
	}

	/**
	 * A max age of 0 means a playlist loaded through this intent is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}
}
