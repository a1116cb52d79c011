/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread and reports outcomes through local broadcasts. Every status change is also committed to
 * private SharedPreferences, so other components can poll progress through readStatus and the is*
 * helpers. A load reads a saved playlist and accepts it only if it is young enough. An expand
 * builds a full playlist from four string-array resources, using the metadata of the static
 * current playlist, and can then save it. Cancellation arrives in onStartCommand on the main
 * thread and sets volatile fields that the worker checks after its long steps.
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

public class Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance while the process lives; EXPAND and SAVE
	 * read it, and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and the not-loaded broadcast report its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND intents
	 * handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a saved file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled or stale, leaving the reason in
	 * status. Example: with a one-day limit (86,400,000 ms) and a file saved two hours ago, age is
	 * 7,200,000, so the playlist is FRESH. A timestamp later than the start time gives a negative
	 * age, which counts as STALE unless there is no limit.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Start by finding a previously saved playlist
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		try {
			long start = System.currentTimeMillis();
			loader.load(this, filename);

			// If it was stopped, don't continue
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return playlist;

			// Age is measured from the moment the load started, not from when it finished.
			long age = start - loader.timestamp;
			if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent stores it and sends
				// the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the status field, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saver, so it is left running rather than
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Nothing to handle without an intent.
		if (intent == null) return; 

		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// puts 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked after the load returns, so a cancel that arrived during loading is reported
			// as cancelled even if a playlist was read.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && (expander.isCancelled()))) {	
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status extra tells receivers why nothing was loaded, such as NOT_FOUND, STALE or
			// ERROR_LOADING.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				// If the load failed, we don't continue
				if (playlist == null) return;
	
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast is sent, so a receiver calling getCurrentPlaylist
				// sees the new playlist.
				setCurrentPlaylist(playlist);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

			return;

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist unexpandedPlaylist = getCurrentPlaylist();
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String ueid = unexpandedPlaylist.id; 
			// The four resource ids are read in parallel; each defaults to 0 when its extra is
			// missing.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when the flag is set and the filename is not empty; a null
			// filename passes here but savePlaylist then reports ERROR_SAVING.
			boolean save = ("".equals(filename)) ? false :
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else {
				playlist = null;
				if (unexpandedPlaylist != null) {
					Resources resources = this.getResources(); 
					if (resources != null) {
						// The builder takes id and name; the remaining metadata is copied below,
						// so the expanded playlist keeps the unexpanded one's identity.
						expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (expander != null) {
							String[] sources = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descId);
							String[] types = resources.getStringArray(typesId);
							
							expander.description = unexpandedPlaylist.description;
							expander.source = unexpandedPlaylist.source;
							expander.imageUrl = unexpandedPlaylist.imageUrl;
							expander.link = unexpandedPlaylist.link;
							
							// Source, title, description and type arrays are handed over together
							// as parallel lists of track fields.
							playlist = expander.addTracks(sources, titles, descriptions, types).build();
						
						}
					}
				}
			}
			
			// Checked before the null test, so a cancel during building is reported as
			// CANCELLED_EXPANDING rather than as an error.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, ueid);
				return;
			}
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, ueid);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);

			// AudioService receives the expanded playlist.
			AudioService.onPlaylistExpanded(playlist);

			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before sending, so receivers of the EXPANDED broadcast read the
				// expanded playlist.
				setCurrentPlaylist(playlist);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

			// The save follows the EXPANDED broadcast, and its SAVING and SAVED statuses then
			// overwrite EXPANDED.
			if (save) {
				savePlaylist(playlist, filename);
			}
		
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
			savePlaylist(playlist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already in progress instead of waiting behind it. The intent is still passed to
		// super and later reaches onHandleIntent, where CANCEL does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The saver is also stored in the loader field; onDestroy leaves it alone because status
		// is SAVING.
		Playlist.PlaylistLoader saver = loader = new Playlist.PlaylistLoader(playlist);
		if (saver == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field serves this instance, and the preference serves readStatus callers in other
	 * components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(KEY_STATUS, newStatus);
	}
	
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is on disk
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written; Enum.valueOf throws if the stored text is
	 * not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((settings != null) && (settings.contains(KEY_STATUS))) {
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, as well as SAVING itself.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	public Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager");
		
	}

	private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";	// String
	private static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";				// String 
	
	/**
	 * 1000*60*60*24 = 86,400,000, which fits in an int, so the int multiplication does not
	 * overflow before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;	// One day

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Returns the preferences file name followed by a dot.
	 */
	public static String getKeyPrefix() {
		return PREFS_NAME + ".";
	}

}
