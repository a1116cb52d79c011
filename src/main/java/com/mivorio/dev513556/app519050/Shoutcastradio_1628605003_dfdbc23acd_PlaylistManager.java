/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a status both in a volatile
 * field and in private shared preferences, so activities can poll it through the static helpers
 * without a reference to the service. Loading reads a file through Playlist.PlaylistLoader and
 * checks its age. Expanding rebuilds the static current playlist from four string-array resources
 * through Playlist.PlaylistBuilder, and may then save the result. Cancel requests are caught in
 * onStartCommand before they are queued. Expand and save read the static current playlist, which
 * only the loaded and expanded broadcasts (or setCurrentPlaylist) fill, so one of those must
 * happen first.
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

public class Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names share this prefix; the extras and the preference name below use
	 * their own literal strings.
	 */
	public static final String ACTION_PREFACE = "com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFACE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFACE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFACE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFACE + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFACE + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFACE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFACE + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFACE + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFACE + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Private preferences file holding the last status under the PREF_STATUS key.
	 */
	public static final String PREFERENCES =	"com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager";
	public static final String PREF_STATUS =	"STATUS";

	/**
	 * Static, so it outlives any one service instance and is visible to the static accessors;
	 * written just before the loaded and expanded broadcasts, read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Once a cancel request sets this, it stays set for the life of this service instance; only
	 * load and expand check it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager; // this app only so use local broadcasts

	public static String getActionPrefix()
	{
		return ACTION_PREFACE;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while saving because savePlaylist replaces playlistLoader with one
	 * that wraps the playlist being written, so marking it cancelled would touch the save in
	 * progress.
	 */
	@Override
	public void onDestroy()
	{
		// do not cancel loading on destroy if saving
		if (status != PlaylistStatus.SAVING)
		{
			// cancel any loading of the playlist
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// cancel any playlist expansion
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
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
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 24*60*60*1000 = 86,400,000 ms (one
				// day); createLoadIntent always passes 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A missing or empty filename gives ERROR_LOADING and an error broadcast that
				// carries only the status.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loadPlaylist returns, because a cancel can arrive while it runs.
				// Even if the file was read, a cancel seen here replaces its status with
				// CANCELLED_LOADING, and no loaded broadcast is sent.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist means loadPlaylist already stored STALE, NOT_FOUND or
				// ERROR_LOADING, and that status travels in the not-loaded broadcast.
				if (playlist != null)
					broadcastPlaylistLoaded(filename, playlist);
				else
					broadcastPlaylistNotLoaded(filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the rest of this branch works on one playlist even if the
				// static is replaced meanwhile; expand needs a prior load.
				final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				String origPlaylistId = origPlaylist.id; // keep track of the orig playlist id to be used in broadcast message for this playlist
				// All four ids must name real string arrays. 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for an id it cannot find.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename other than "". A null filename passes
				// this test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before this request was dequeued stops it before any
				// resources are read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				}
				else
				{
					Resources res = getResources();
					if (res != null)
					{
						// The new builder gets only the original's id and name plus the four
						// metadata fields copied below; its tracks come from the resource arrays.
						playlistExpander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.name);
						if (playlistExpander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.description = origPlaylist.description;
							playlistExpander.author = origPlaylist.author;
							playlistExpander.imageUrl = origPlaylist.imageUrl;
							playlistExpander.link = origPlaylist.link;
							playlist = playlistExpander.addTracks(
									files,
									titles,
									descriptions,
									trackTypes).build();
						}
					}
				}
				// A cancel can mark the expander while build runs; the built playlist is then
				// discarded.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				}
				if (playlist != null)
				{
					// Order: status first, then AudioService, then the broadcast that makes it
					// current, then the optional save of the same local playlist.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist, which becomes current through
					// the broadcast below.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current. With none loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// see onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, before the intent is queued. A cancel
	 * therefore takes effect while a long job is running on the worker thread. The cancel intent
	 * is still passed to super, so it also reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// handled here, as onHandleIntent runs queued intents one at a time
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as setStatus returns.
	 */
	private void storeStatus(String id, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(id, status.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	/**
	 * Reads the stored value rather than the field, so the last status outlives the service; for
	 * example, FRESH stays until the next request. A stored name that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns a playlist only when it was read without error and is fresh enough; otherwise it
	 * returns null and sets STALE, NOT_FOUND or ERROR_LOADING. After a cancel the status is left
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before reading, so the age is measured from when the request
				// began.
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: with a max age of 86,400,000 and a file timestamp two hours old,
					// the age is 7,200,000, which is within the limit, so the result is FRESH. A
					// timestamp in the future gives a negative age and STALE.
					long ageMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
					{
						// a max age of 0 or less means the file's age does not matter
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the loaded broadcast sets
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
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
				// This catch must come before IOException because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The current status goes into every error broadcast, so receivers can tell which step failed;
	 * the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent response = new Intent();
		response.setAction(BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			response.putExtra(Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			response.putExtra(Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(response);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		Intent response = new Intent();
		response.setAction(BROADCAST_PLAYLIST_LOADED);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver calling getCurrentPlaylist sees the new playlist.
		currentPlaylist = playlist;
		response.putExtra(EXTRA_FILENAME, filename);
		response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(response);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent response = new Intent();
		response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_STATUS, status.name());
		response.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(response);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent response = new Intent();
			response.setAction(BROADCAST_PLAYLIST_EXPANDED);
			response.addCategory(Intent.CATEGORY_DEFAULT);
			// Also set before sending, for the same reason as in the loaded broadcast.
			currentPlaylist = playlist;
			response.putExtra(Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(response);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent response = new Intent();
		response.setAction(BROADCAST_PLAYLIST_SAVED);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(response);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets other code replace the current playlist without going through the service.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static  boolean isExpanding(ContextWrapper activity)
	{
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers, this reads the stored status, so it reflects the last step recorded
	 * even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity)
	{
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper activity)
	{
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager()
	{
		// The name becomes the name of the worker thread.
		super(Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent aimed at this service; only the filename and a zero max age are set.
		Intent intent = new Intent(ACTION_LOAD, null, context, com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.class);
		intent.putExtra(com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // 0: load regardless of the file's age
		return intent;
	}

}
