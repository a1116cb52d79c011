/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes a status value to shared preferences at
 * every step. Loading reads a file through a PlaylistLoader and keeps it only if its timestamp is
 * within a maximum age. Expanding builds a new playlist from four string-array resources plus the
 * metadata of the static current playlist, and can chain into a save. Cancel requests are caught
 * in onStartCommand on the main thread, which flags the volatile task fields that the worker
 * thread checks after each step. Static helpers read the stored status so other components can
 * tell whether work is under way.
 */
package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading, expanding and saving playlists
 */
public class Shoutcastradio_1627133114_984a384f76_PlaylistManager extends IntentService {
	/**
	 * Action strings and broadcast names share this prefix, which getActionPrefix exposes to
	 * receivers. Extras and the preferences file use their own names.
	 */
	static private final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.";
	static private final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";
	static private final String PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager";

	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is acted on in onStartCommand
	 * before it is queued.
	 */
	static private final String ACTION_LOAD             = ACTION_PREFIX + "action.LOAD";
	static private final String ACTION_EXPAND           = ACTION_PREFIX + "action.EXPAND";
	static private final String ACTION_CANCEL           = ACTION_PREFIX + "action.CANCEL";
	static private final String ACTION_SAVE             = ACTION_PREFIX + "action.SAVE";
	
	
	/**
	 * playlist broadcasts
	 */
	static private final String PLAYLIST_LOADED_BROADCAST     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	static private final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static private final String PLAYLIST_EXPANDED_BROADCAST   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static private final String PLAYLIST_SAVED_BROADCAST      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static private final String ERROR_BROADCAST               = ACTION_PREFIX + "broadcast.ERROR";
	
	static private final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static private final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * When this extra is absent, onHandleIntent uses one day. Zero or a negative value turns the
	 * age check off.
	 */
	static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Task fields are assigned on the worker thread and cancelled from the main thread in
	 * onStartCommand or onDestroy. The worker re-checks them after loading or building.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile boolean cancelled;
	
	/**
	 * Shared across service instances and callers. It is replaced by each successful load or
	 * expand broadcast and is the source for EXPAND and SAVE.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Creates an intent that loads the playlist from the given file,
	 * regardless of its age (a max age of 0 disables the check).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1627133114_984a384f76_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 overrides the one-day default that onHandleIntent would otherwise apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Reads the last status stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet. A stored name is turned back into
		// the enum with valueOf, which throws IllegalArgumentException for a name that matches no
		// constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		
		return result;
	}
	
	public Shoutcastradio_1627133114_984a384f76_PlaylistManager() {
		super("Shoutcastradio_1627133114_984a384f76_PlaylistManager");
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled. Every broadcast helper depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless a save is in progress, so a save is left
		// to run on. The expand task is cancelled in every case.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load finishes because it is set from the main
				// thread meanwhile. A cancel wins even when a playlist was read.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					// A null playlist covers NOT_FOUND, STALE and ERROR_LOADING, and the status
					// extra tells receivers which one applies.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Expansion works only on the playlist already loaded or set. Without one it fails
				// at once with ERROR_EXPANDING.
				Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each id defaults to 0 when its extra is missing, so callers must supply all
				// four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. If the flag is set, savePlaylist then rejects
				// it and reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources res = getResources();

					playlist = null;
					if (res != null) {
						// The builder takes the source's id and name, and the lines below copy
						// link, author, description and image, so the expanded playlist keeps the
						// source's identity and gets its tracks from resources.
						expandTask = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (expandTask != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							Playlist.PlaylistBuilder builder = expandTask;
							builder.link = sourcePlaylist.link;
							builder.author = sourcePlaylist.author;
							builder.description = sourcePlaylist.description;
							builder.imageUrl = sourcePlaylist.imageUrl;
							playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();		
						}
					}
				}
				// A build cancelled from the main thread is reported as CANCELLED_EXPANDING even
				// if build returned a playlist.
				if (expandTask == null || !expandTask.isCancelled()) {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. broadcastPlaylistExpanded then replaces
						// currentPlaylist, and the save uses this local playlist.
						AudioService.onPlaylistExpanded(playlist); // update the service
						broadcastPlaylistExpanded(playlist);

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and checks for a missing playlist or filename.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	
	private Playlist loadPlaylist(String filenameToLoad, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus status;


		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				long start = System.currentTimeMillis();
				// Throws FileNotFoundException for a missing file, giving NOT_FOUND. Any other
				// IOException gives ERROR_LOADING. A cancelled load that did not fail leaves the
				// status at LOADING for onHandleIntent to replace.
				fileTask.load(this, filenameToLoad);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					// start is taken before the read, so load time does not count toward age.
					// Example: start 10,000, timestamp 4,000 gives an age of 6,000, which is fresh
					// under the one-day default. A timestamp after start gives a negative age,
					// which is stale unless maxAge is 0 or less.
					long age = start - fileTask.timestamp;
					
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// A stale file is not returned, so the caller broadcasts
						// PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		} 
	
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus status;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}


		setStatus(PlaylistStatus.SAVING);
		
		// Held in fileTask while the status is SAVING, which keeps onDestroy from cancelling it.
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask != null) {
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_SAVING;
				setStatus(status);
				broadcastError(filename, null);
			}
		} 
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every status change is also persisted, so the static is... helpers can see it from other
		// components.
		saveStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist sees
			// the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}

	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever setStatus stored last, such as NOT_FOUND or STALE.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist id extras are left out when null. Receivers tell failures
		// apart by the status extra.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read preferences rather than the instance field, so they work when no
		// service instance is running.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is on disk before the worker goes
				// on.
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// This runs on the main thread, so it can flag tasks while an earlier intent is still
			// inside onHandleIntent. The cancelled flag is never cleared for this instance. The
			// CANCEL intent still goes to super and later reaches onHandleIntent, where it does
			// nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
