/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, choosing the work
 * by the intent's action, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in a volatile field and in shared preferences, so other components can poll
 * progress through the static readers without binding to the service. A successful load or expand
 * replaces the static current playlist, and expand and save both take that playlist as their
 * input, so a load has to come first. Cancel requests are caught in onStartCommand on the main
 * thread, where they flag the running loader or builder instead of waiting in the queue.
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

public class Radio263443_PlaylistManager extends IntentService {
	
	/**
	 * Incoming intents use the ACTION_ values and outgoing broadcasts use the BROADCAST_ values;
	 * every broadcast adds the default category, so receivers must match it.
	 */
	public static final String
		ACTION_CANCEL = "com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.action.CANCEL",
		ACTION_LOAD = "com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.action.LOAD",
		ACTION_EXPAND = "com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.action.EXPAND",
		ACTION_SAVE = "com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.action.SAVE",
		BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.ERROR",
		BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Extra keys are built on this prefix, which is not the prefix returned by getActionPrefix, so
	 * senders and receivers have to use these constants rather than rebuilding the keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager." ;
	
	private static final String
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; setStatus also mirrors it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker thread and read from the main thread by onStartCommand and onDestroy
	 * to stop work that is already running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Once set, nothing in this class clears it, so any later intent handled by the same service
	 * instance also sees it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives any one service instance; it is the input to both expand and save.
	 */
	private static Playlist currentPlaylist;
	
	public Radio263443_PlaylistManager() {
		super("Radio263443_PlaylistManager");
	}
	
	/**
	 * Uses the same preference file and key as writeStatus and returns UNKNOWN when nothing has
	 * been stored; valueOf throws IllegalArgumentException if the stored text matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rslt = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev513556.app519050.Radio263443.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		rslt = PlaylistStatus.valueOf(statusName);
    	}
    	return rslt;
	}
	
	/**
	 * Each of these checks makes its own preference read, so the result can change between two
	 * calls.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra is limited to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent rslt = new Intent(ACTION_LOAD, null, context, Radio263443_PlaylistManager.class);
    	rslt.putExtra(EXTRA_FILENAME, filename);
    	rslt.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return rslt;
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach work already
	 * in progress; the intent is still passed to super, so it is queued and later ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (this.playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					this.playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * While SAVING, the loader is the one doing the save, so it is left to finish; the builder is
	 * cancelled whatever the status.
	 */
	@Override
    public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
	    	if (this.playlistLoader != null) {
	    		if (this.playlistLoader.isRunning() || this.playlistLoader.isPending())
	    			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
		}
    	if (this.playlistExpander != null) {
    		if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
    			this.playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so an empty name moves from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked only after the load returns; any of the three flags counts,
					// including a builder left over from an earlier expand in this same instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status set by loadPlaylist (STALE, NOT_FOUND or
							// ERROR_LOADING) so receivers can tell why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast, so a receiver calling
								// getCurrentPlaylist already gets the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so the whole expand works on one playlist even if the
				// static field is replaced during the build.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					// An absent extra gives 0, which getStringArray cannot resolve, so callers
					// must pass all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is excluded here; with a null filename and the flag
					// true this is still true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
								if (playlistExpander != null) {
									final String[]
									  files = resources.getStringArray(filesResId),
									  titles = resources.getStringArray(titlesResId),
									  descriptions = resources.getStringArray(descriptionsResId),
									  trackTypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the base playlist's id, name and
									// metadata and takes its tracks from the four resource arrays.
									this.playlistExpander.description = basePlaylist.description;
									this.playlistExpander.link = basePlaylist.link;
									this.playlistExpander.author = basePlaylist.author;
									this.playlistExpander.imageUrl = basePlaylist.imageUrl;
									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						} 
					}
					// Cancellation is checked first, so a build that was cancelled counts as
					// cancelled even if it returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before listeners are, and the expanded playlist is
						// saved only after the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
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
				// Saves the static current playlist; savePlaylist sets SAVING again and reports
				// ERROR_SAVING when there is none.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Wraps the playlist in a new loader stored in playlistLoader; because status is SAVING at
	 * that point, onDestroy leaves this loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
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
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Returns null after a cancel, a failure, a stale file, a missing file or an I/O error, and
	 * the status it leaves tells them apart; only a fresh playlist is returned and passed to
	 * AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist rslt = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load runs, so the time spent loading is not added to the file's
				// age.
				long then = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Status is left as LOADING here for a cancel; a failure sets ERROR_LOADING.
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return rslt;
				}
				final long lastModifiedMilliSecs = playlistLoader.timestamp;
				// With maxAge 86,400,000, then 1,000,000,000 and timestamp 900,000,000, age is
				// 100,000,000, which exceeds maxAge and gives STALE; a timestamp later than then
				// makes age negative and is also STALE.
				final long age = then - lastModifiedMilliSecs;
				// a positive max age rejects playlists that are too old or dated in the future
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					rslt = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(rslt);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rslt;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status extra is read from the field at send time, so callers set the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		writeStatus("STATUS", status);
	} 
	
	/**
	 * commit writes synchronously, so once setStatus returns, readStatus on another thread sees
	 * the new value.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
    	final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev513556.app519050.Radio263443.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
	}

}
