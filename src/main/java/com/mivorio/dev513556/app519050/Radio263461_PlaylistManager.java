/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome by
 * local broadcast, and stores a PlaylistStatus in shared preferences so other components can check
 * progress through the static readers. onHandleIntent picks the work by action: LOAD reads a file
 * with PlaylistLoader and rejects it if too old, EXPAND builds a new playlist from the in-memory
 * one plus four string-array resources, and SAVE writes the in-memory playlist. The loaded or
 * expanded result goes into a static field shared across service instances. Cancellation comes
 * through onStartCommand on the main thread, which flags the active loader and expander and stops
 * the service, while the worker checks those flags once its step returns.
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

public class Radio263461_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Radio263461.PlaylistManager";
	static final String PREFS_PREFIX = "com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.";
	static final String KEY_STATUS = "STATUS";

	/**
	 * 86400000 ms is 24 hours; it applies only when a LOAD intent lacks the extra, and
	 * createLoadIntent always puts 0, which turns the age check off.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives each service instance; it is set after a successful load or expand
	 * and through setCurrentPlaylist, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;		// using volatile so we can cancel safely
	private volatile Playlist.PlaylistBuilder playlistExpander;		// using volatile so we can cancel safely
	/**
	 * Written by onStartCommand on the main thread and read by the worker; nothing here resets it,
	 * so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Error and not-loaded broadcasts send this value's name as EXTRA_STATUS, so setStatus must
	 * run before them; onDestroy also reads it to spare a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio263461_PlaylistManager() {
		super("Radio263461_PlaylistManager");
	}

	/**
	 * Creates an intent to start a new service that will load the playlist file specified by the given filename.
	 * The intent sets no maximum age for the loaded playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent for this service; the max age of 0 makes loadPlaylist skip its
		// staleness check.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio263461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Returns the playlist, or null when the loader fails or is cancelled, the file is too old,
	 * missing or unreadable; each null case except cancellation sets a status, and a cancelled
	 * load leaves LOADING in place. The loader goes into the field first so onStartCommand and
	 * onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		// Load the file
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// Taken before the load, so time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// Don't expect to get cancelled at this point, but just in case...
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) { 
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// Reject playlists older than the requested max age (0 means no limit)
				final long loadedAt = playlistLoader.timestamp;
				final long age = now - loadedAt;
				// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now gives age
				// 90000000, which is over the limit, so STALE; a timestamp after now gives a
				// negative age and is also stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Retrieves the status of this service, reading from the saved status in shared preferences.
	 * Returns UNKNOWN if no status has been saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// Values are written with name() in saveStatusPref, so valueOf maps them back; a
			// stored string that matches no constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefsPrefix() {
		return PREFS_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio263461_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, skips the write and ends in ERROR_SAVING with
	 * an error broadcast whose filename may be null; success sets SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		
		// Fail if no Playlist or filename specified.
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		}
		else {
			// Set before writing so onDestroy, which skips cancelling while the status is SAVING,
			// leaves this loader alone.
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
				catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the stored preference in step so the static readers in other components
	 * see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent mIntent = new Intent();
		mIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.putExtra(EXTRA_FILENAME, filename);		
		broadcastManager.sendBroadcast(mIntent);			
	}
		
	/**
	 * Saves the specified status value to the shared preferences under the specified key.
	 */
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call made right after this
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The current status tells receivers which failure happened; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent mIntent = new Intent();
		mIntent.setAction(BROADCAST_ERROR);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.putExtra(EXTRA_STATUS, status.name());	
		if (filename != null) {
			mIntent.putExtra(EXTRA_FILENAME, filename);	
		}
		if (playlistId != null) {
			mIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		broadcastManager.sendBroadcast(mIntent);	
	}
	
	/**
	 * Gets the current in-memory playlist. May return null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus action = readStatus(context);
		return (action == PlaylistStatus.LOADING || action == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus action = readStatus(context);
		return (action == PlaylistStatus.SAVING || action == PlaylistStatus.EXPANDING);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels any ongoing loading or expanding.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel a save in progress.
		if (status != PlaylistStatus.SAVING) {
			// Sets the state flag only; the loader has to notice CANCELLED itself.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				// Skipped while saving, so a save in progress is not interrupted.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status, unlike the loader above.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent returns at once and leaves the stored status unchanged.
		if (intent == null) return;

		final String action = intent.getAction();		
		if (ACTION_LOAD.equals(action)) {
			boolean error = false;
			// Set first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is absent, not when it is 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				error = true;
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load returns, so a cancel that arrived during it replaces
				// whatever status loadPlaylist set with CANCELLED_LOADING, even if a playlist came
				// back.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist != null) {
						if (playlist != null) {
							Intent mIntent = new Intent();
							mIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Only a successful load replaces the shared playlist that later
							// EXPAND and SAVE intents use.
							Radio263461_PlaylistManager.currentPlaylist = playlist;
							mIntent.putExtra(EXTRA_FILENAME, filename);
							mIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(mIntent);	
						}
					}
					else {
						Intent mIntent = new Intent();
						mIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						mIntent.putExtra(EXTRA_STATUS, status.name());
						mIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(mIntent);	
					}
				}
			}

			// Reached only for a missing or empty filename; load failures were already reported
			// above.
			if (error) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} 
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Keep a local reference to the current in-memory playlist.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String sourcePlaylistId = sourcePlaylist.id;
			
			// Resource ids of the string arrays used to expand the playlist.
			final int rawResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check because "".equals(null) is false;
			// savePlaylist then rejects it and reports ERROR_SAVING.
			boolean saving = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			Playlist finalExpandedPlaylist = null;
			if (cancelled) { 
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			else {
				if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Put into the field before the long addTracks call so a cancel can reach
						// it; the id and name come from the source, so the expanded playlist keeps
						// the same id.
						playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(rawResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							
							// Copy properties into expander
							playlistExpander.link = sourcePlaylist.link;
							playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							playlistExpander.repeatMode = sourcePlaylist.repeatMode;
							
							// Expand and take the resulting playlist
							finalExpandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();										
						}
					}
				}
			}
			
			// Checked after build, so a cancel during addTracks gives CANCELLED_EXPANDING even if
			// a playlist was built, and the shared playlist is not replaced.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);			
			}
			else {
				if (finalExpandedPlaylist != null) {
					// Order: status EXPANDED, AudioService notified, shared playlist replaced and
					// broadcast, then the optional save, which moves the status on to SAVING and
					// SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// Let the service know about the expanded playlist
					AudioService.onPlaylistExpanded(finalExpandedPlaylist);
				
					// Make the expanded playlist the current one and broadcast it
					if (finalExpandedPlaylist != null) {
						Intent mIntent = new Intent();
						mIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
						Radio263461_PlaylistManager.currentPlaylist = finalExpandedPlaylist;
						mIntent.putExtra(EXTRA_PLAYLIST_ID, finalExpandedPlaylist.id);
						broadcastManager.sendBroadcast(mIntent);				
					}
					
					if (saving) {
						savePlaylist(finalExpandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);		
				}
			}
		} 
		else if (ACTION_SAVE.equals(action)) {
			// Set again inside savePlaylist for valid input; invalid input goes straight to
			// ERROR_SAVING there.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}		
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		} 
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so this takes effect at once even while
				// the worker is still busy with an earlier intent.
				cancelled = true;

				// Tell playlistLoader to start cancelling
				Playlist.PlaylistLoader pl = playlistLoader;
				if (pl != null) {
					pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Tell expander to start cancelling
				Playlist.PlaylistBuilder exp = playlistExpander;
				if (exp != null) {
					exp.cancel();
				}
				
				// Stop the service.
				stopSelf();
			}
		}
		// The base class queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}

}
