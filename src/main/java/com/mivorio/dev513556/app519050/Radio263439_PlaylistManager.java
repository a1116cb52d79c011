/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling one
 * queued intent at a time, while a cancel request is handled at once on the caller's thread. Each
 * step records a status in a volatile field and in shared preferences, so other components can
 * poll it through readStatus and the is-helpers. Results go out as local broadcasts. A static
 * current playlist links the actions: a successful load or expand sets it, and a later expand or
 * save reads it, so one of those (or setCurrentPlaylist) must come first.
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
 * Helper service to manage loading, expanding and saving playlists.
 */
public class Radio263439_PlaylistManager extends IntentService {

	/**
	 * Held in memory so the broadcasts can attach its name; setStatus keeps it and the stored
	 * preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; kept in a field so onStartCommand and onDestroy can
	 * cancel it from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread and read on the worker thread. Nothing shown resets it, so once set,
	 * later loads and expands in the same instance report as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so it is shared by all service instances and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio263439_PlaylistManager() {
		super("Radio263439_PlaylistManager");
	}

	/**
	 * Used as the shared preferences file name and as the start of every action and broadcast
	 * name.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev513556.app519050.Radio263439.PlaylistManager";

	private LocalBroadcastManager broadcastManager;

	// Actions to control the service
	private static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check. Without this extra,
	 * onHandleIntent would fall back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio263439_PlaylistManager.class);
		intent.putExtra(ExtraNames.FILENAME, filename);
		intent.putExtra(ExtraNames.MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Read the current status of the service from the shared preferences.
	 * Note that the current status may have changed by the time the caller reacts to the returned value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
		if (settings != null && settings.contains(StorageNames.STATUS))
		{
			// Enum valueOf needs the stored text to match a constant name exactly.
			result = PlaylistStatus.valueOf(settings.getString(StorageNames.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Convenience function to see if service is loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience function to see if service is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience function to see if service is saving or expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every status change goes through here, so the field and the stored value never diverge
	 * within this service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(StorageNames.STATUS, newStatus);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
		if (settings == null) return;

		SharedPreferences.Editor editor = settings.edit();

		if (editor == null) return;
		editor.putString(key, value.name());
		// commit writes synchronously, so the new status can be read through readStatus as soon as
		// setStatus returns.
		editor.commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so destroying the service does not cancel a save
		// that is under way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// Cancel disk I/O
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(ExtraNames.FILENAME);
			// The default is 86,400,000 ms (24 h) and applies only when the extra is absent.
			final long maxAge = intent.getLongExtra(ExtraNames.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if (filename != null && !"".equals(filename)) {
				Playlist newPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING as an error instead of a not-loaded broadcast.
				if (cancelRequested
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (newPlaylist != null)
				{
					newPlaylist(newPlaylist, filename);
				}
				else
				{
					// A null result covers stale, missing, failed and cancelled-without-failure
					// files; the status loadPlaylist left behind goes out with the broadcast.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			return;
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Save always writes the static current playlist; the intent only supplies the file
			// name.
			Playlist playlistToSave = getCurrentPlaylist();
			String filename = intent.getStringExtra(ExtraNames.FILENAME);
			savePlaylist(playlistToSave, filename);
			return;
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist inputPlaylist = getCurrentPlaylist();
			if (inputPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = inputPlaylist.id;
			// Missing extras yield 0, so all four resource ids must be supplied for getStringArray
			// to find the arrays.
			int filesId = intent.getIntExtra(ExtraNames.FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(ExtraNames.TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(ExtraNames.DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(ExtraNames.TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(ExtraNames.FILENAME);
			// A null file name passes this check. With the flag set, savePlaylist then reports
			// ERROR_SAVING after EXPANDED has been set.
			boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(ExtraNames.SAVE_AFTER_EXPANDING, false);
			Playlist output = null;

			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylist.id);
				return;
			}
			else {
				Resources resources = this.getResources();
				if (resources != null) {
					// Stored in the field before addTracks runs, so a cancel arriving meanwhile
					// can reach it.
					expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
					if (expander != null)
					{
						final String[] files = resources.getStringArray(filesId);
						final String[] titles = resources.getStringArray(titlesId);
						final String[] descriptions = resources.getStringArray(descriptionsId);
						final String[] trackTypes = resources.getStringArray(trackTypesId);
						expander.author = inputPlaylist.author;
						expander.description = inputPlaylist.description;
						expander.link = inputPlaylist.link;
						expander.imageUrl = inputPlaylist.imageUrl;
						output = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after building, because a cancel during the build can still leave a result.
			// In that case cancellation wins and output is discarded.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (output != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService and broadcast receivers get the expanded playlist, which becomes
				// current.
				AudioService.onPlaylistExpanded(output);

				// This makes the expanded playlist current, so a later SAVE intent writes it
				// rather than the unexpanded one.
				playlistExpanded(output);
				if (autoSave) {
					// savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED
					// or ERROR_SAVING.
					savePlaylist(output, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Nothing doing - we've already set the flag
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
	 * work is still running. The intent is still passed to super and later reaches onHandleIntent,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load playlist
	 * @param filename
	 * @param maxAge Anything older than this value is rejected.
	 * Set to zero to skip date check.
	 * @return the playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Assigned before load starts, so onStartCommand can mark it cancelled while the disk read
		// runs.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				final long currentDate = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// A plain cancel leaves the status at LOADING; onHandleIntent then sets
					// CANCELLED_LOADING.
					return null;
				}
				// For example, a current time of 1,000,000 and a timestamp of 400,000 give an age
				// of 600,000. That is fresh with a max age of 86,400,000 and stale with 500,000. A
				// max age of 0 or less accepts any age.
				long age = currentDate - loader.timestamp;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) // A negative age (e.g. after a clock change) also counts as stale
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before newPlaylist makes it current
					// and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Not much we can do about this, so print out a message
				// but otherwise ignore it
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Stays null when the file is stale, missing, unreadable or cancelled.
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {

		// Cannot save anything if no filename given
		if ( filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		if (playlistToSave == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader used only for writing; with the status now SAVING,
		// onDestroy will not cancel it.
		loader = new Playlist.PlaylistLoader(playlistToSave);

		// The single-pass loop lets the IOException handler break out to the shared error tail,
		// while success returns early.
		do {
			if (loader == null) return;
			try
			{
				loader.save(this, filename);
			} catch (IOException e) {
				// Not much we can do about this, so print out a message
				// but otherwise ignore it
				e.printStackTrace();
				break;
			}
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} while (false);

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Call when a new playlist is loaded successfully
	private void newPlaylist(Playlist newPlaylist, String filename) {
		if (newPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(PlaylistManagerInterface.ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(newPlaylist);
			intent.putExtra(ExtraNames.FILENAME, filename);
			intent.putExtra(ExtraNames.PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void playlistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(PlaylistManagerInterface.ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(expandedPlaylist);
			intent.putExtra(ExtraNames.PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManagerInterface.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ExtraNames.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManagerInterface.ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name, such as STALE or NOT_FOUND, lets receivers tell why nothing was loaded.
		intent.putExtra(ExtraNames.STATUS, status.name());
		intent.putExtra(ExtraNames.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status, plus a file name or playlist id only when one is known, so
	 * receivers must allow for either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManagerInterface.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ExtraNames.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(ExtraNames.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(ExtraNames.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast actions sent by the PlaylistManager service
	 *
	 */
	interface PlaylistManagerInterface {
			/**
			 * Receivers register for these names to get the outcome of each action; each name
			 * starts with PACKAGE_PREFIX.
			 */
			static final String ACTION_PLAYLIST_LOADED = Radio263439_PlaylistManager.PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
			static final String ACTION_PLAYLIST_NOT_LOADED = Radio263439_PlaylistManager.PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
			static final String ACTION_PLAYLIST_EXPANDED = Radio263439_PlaylistManager.PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
			static final String ACTION_PLAYLIST_SAVED = Radio263439_PlaylistManager.PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
			static final String ACTION_ERROR = Radio263439_PlaylistManager.PACKAGE_PREFIX + ".broadcast.ERROR";
	}
			
	/**
	 * Keys used in the shared preferences
	 */
	private static class StorageNames {
		static final String STATUS = "STATUS";
	}
	
	/**
	 * Extra parameter names used with the intents of the service
	 */
	private static class ExtraNames {
		/**
		 * Extra keys are built on their own prefix rather than on PACKAGE_PREFIX.
		 */
		private static final String PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager";
		static final String FILENAME = PREFIX + ".extra.FILENAME";
		static final String MAX_AGE_MILLISECS = PREFIX + ".extra.MAX_AGE_MILLISECS";
		static final String FILES_RES_ID = PREFIX + ".extra.FILES_RES_ID";
		static final String TITLES_RES_ID = PREFIX + ".extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = PREFIX + ".extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = PREFIX + ".extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = PREFIX + ".extra.SAVE_AFTER_EXPANDING";
		// These parameters are sent back in the broadcasts of the service
		static final String STATUS = PREFIX + ".extra.STATUS";
		static final String PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
	}

	/**
	 * Every action and broadcast name built from PACKAGE_PREFIX above begins with this value,
	 * trailing dot included.
	 */
	public static String getActionPrefix() {
		return PACKAGE_PREFIX + ".";
	}

}
