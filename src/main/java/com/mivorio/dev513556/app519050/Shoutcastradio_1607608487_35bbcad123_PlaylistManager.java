/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action: LOAD goes
 * through loadPlaylist, EXPAND builds a larger playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist. Every step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * poll it through the static getStatus helpers. The static currentPlaylist is shared across the
 * process and is replaced whenever a loaded or expanded broadcast goes out. Cancel requests are
 * caught in onStartCommand and set flags that the worker checks after its load or build returns.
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

public class Shoutcastradio_1607608487_35bbcad123_PlaylistManager extends IntentService {
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names below, so
	 * getPackagePrefix matches only the latter.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.ERROR";

	/**
	 * Created in onCreate, so it is non-null for every broadcast sent from onHandleIntent.
	 */
	private LocalBroadcastManager					broadcastManager			= null;
	/**
	 * The worker thread writes these fields while onStartCommand and onDestroy read them on the
	 * main thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader		loader						= null;
	private volatile Playlist.PlaylistBuilder		expander					= null;
	private volatile PlaylistStatus					status						= PlaylistStatus.UNKNOWN;
	private volatile boolean						cancelled					= false;

	/**
	 * Process-wide and not volatile; it is read and written from the worker thread and through the
	 * static accessors.
	 */
	private static Playlist							currentPlaylist				= null;

	private static final String SHARED_PREFERENCES						= "com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager";
	private static final String STATUS									= "STATUS";

	public Shoutcastradio_1607608487_35bbcad123_PlaylistManager () {
		super ("Shoutcastradio_1607608487_35bbcad123_PlaylistManager");
	}

	/**
	 * Reads the last status persisted by saveStatus and falls back to UNKNOWN when the key was
	 * never written, so a status survives the service instance that set it.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences (SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains (STATUS)) {
				String statusName = sharedPreferences.getString (STATUS, PlaylistStatus.UNKNOWN.name ());
				result = PlaylistStatus.valueOf (statusName);
			}
		}

		return result;
	}

	/**
	 * EXPANDING also counts as loading here, as it does for saving below.
	 */
	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = Shoutcastradio_1607608487_35bbcad123_PlaylistManager.getStatus (context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = Shoutcastradio_1607608487_35bbcad123_PlaylistManager.getStatus (context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding (ContextWrapper context) {
		return Shoutcastradio_1607608487_35bbcad123_PlaylistManager.getStatus (context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate () {
		super.onCreate ();
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy () {
		// A loader running while the status is SAVING is writing a file, so it is left alone. An
		// expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING /* don't cancel saving */) {
			if (loader != null) {
				if (loader.isPending () || loader.isRunning ()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending () || expander.isRunning ()) {
				expander.cancel ();
			}
		}
		super.onDestroy ();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction ();
			if (ACTION_CANCEL.equals (action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel ();
				}
				// The cancel intent is still passed to super and queued, and onHandleIntent then
				// ignores it.
				stopSelf ();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent) {

		if (intent != null) {
			final String action = intent.getAction ();
			if (ACTION_LOAD.equals (action)) {
				setStatus (PlaylistStatus.LOADING);
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				// Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				// createLoadIntent passes 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals (filename)) {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				} else {
					Playlist playlist = loadPlaylist (filename, maxAgeMillis);
					// cancelled is only ever set to true, so once a cancel reaches this instance,
					// every later load it handles is reported as cancelled.
					if (cancelled || (loader != null && loader.isCancelled ()) || (expander != null && expander.isCancelled ())) {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded (filename, playlist);
					} else {
						// The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded (filename);
					}
				}
			} else if (ACTION_EXPAND.equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local shadows the static field. It keeps the playlist as it was before
				// expansion.
				Playlist currentPlaylist = getCurrentPlaylist ();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// Each id defaults to 0, so callers must supply all four arrays for expansion
					// to work.
					int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra (EXTRA_FILENAME);
					// A null filename passes this test and leaves the choice to the flag;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals (filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
						return;
					} else {
						Resources resources = getResources ();
						if (resources != null) {
							// The builder starts from the current playlist's id and name, and the
							// four fields below carry over its metadata.
							expander = new Playlist.PlaylistBuilder (currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray (filesResId);
								String[] titles = resources.getStringArray (titlesResId);
								String[] descriptions = resources.getStringArray (descriptionsResId);
								String[] trackTypes = resources.getStringArray (trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.link = currentPlaylist.link;
								playlist = expander.addTracks (files, titles, descriptions, trackTypes).build ();
							}
						}
					}

					// A cancel that arrives after build has returned still wins, and the built
					// playlist is dropped.
					if (expander != null && expander.isCancelled ()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					} else if (playlist != null) {
						setStatus (PlaylistStatus.EXPANDED);
						// AudioService is told first; broadcastPlaylistExpanded then replaces
						// currentPlaylist, and the save writes the expanded playlist passed in
						// directly.
						AudioService.onPlaylistExpanded (playlist);
						broadcastPlaylistExpanded (playlist);
						if (save) {
							savePlaylist (playlist, filename);
						}
					} else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				} else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			} else if (ACTION_SAVE.equals (action)) {
				setStatus (PlaylistStatus.SAVING);
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				// Writes whatever the static holds; if nothing was loaded or expanded yet, this
				// ends in ERROR_SAVING.
				savePlaylist (currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals (action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. The status
	 * says which, except that a cancel leaves it as it was before.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in the field so that onStartCommand and onDestroy can mark it cancelled while load
		// runs.
		loader = new Playlist.PlaylistLoader ();
		if (loader != null) {
			try {
				// Taken before loading, so a file's age is measured from when the request started.
				long now = System.currentTimeMillis ();
				loader.load (this, filename);

				// A cancel without failure leaves the status as LOADING; the caller detects it
				// through loader.isCancelled.
				if (loader.isCancelled () || loader.hasFailed ()) {
					// Cancelled or failed
					if (loader.hasFailed ()) {
						setStatus (PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example with a 24 h limit: a timestamp one hour old gives 3,600,000 ms,
					// which is FRESH. A timestamp in the future gives a negative age and is
					// treated as STALE.
					long ageInMillis = now - loader.timestamp;
					if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
						setStatus (PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded (playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist (Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
			return;

		}

		// With SAVING set, onDestroy will not cancel the loader created next, though ACTION_CANCEL
		// still can.
		setStatus (PlaylistStatus.SAVING);

		// Replaces any load-time loader in the field with one wrapping the playlist to be written.
		loader = new Playlist.PlaylistLoader (playlist);
		if (loader == null) {

			// Should never happen...

		} else {

			try {

				loader.save (this, filename);

				setStatus (PlaylistStatus.SAVED);
				broadcastPlaylistSaved (filename);

			} catch (IOException e) {

				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_SAVING);
				broadcastError (filename, null);

			}

		}

	}

	private void broadcastPlaylistLoaded (String filename, Playlist playlist) {
		if (playlist != null) {

			Intent intent = new Intent ();
			intent.setAction (BROADCAST_PLAYLIST_LOADED);
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			// The static is updated before sending, so a receiver can fetch the playlist through
			// getCurrentPlaylist when the broadcast arrives.
			currentPlaylist = playlist;
			intent.putExtra (EXTRA_FILENAME, filename);
			intent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast (intent);

		}
	}

	private void broadcastPlaylistSaved (String filename) {
		Intent intent = new Intent ();
		intent.setAction (BROADCAST_PLAYLIST_SAVED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast (intent);
	}

	private void broadcastPlaylistNotLoaded (String filename) {
		Intent intent = new Intent ();
		intent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// Receivers learn why nothing loaded from this extra, for example "STALE" or "NOT_FOUND".
		intent.putExtra (EXTRA_STATUS, status.name ());
		intent.putExtra (EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast (intent);
	}

	/**
	 * Filename and playlist id are added only when known, so receivers must check for their
	 * presence.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent ();
		intent.setAction (BROADCAST_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_STATUS, status.name ());
		if (filename != null) {
			intent.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast (intent);
	}

	private void broadcastPlaylistExpanded (Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent ();
			intent.setAction (BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist becomes the shared current playlist before
			// the broadcast goes out.
			currentPlaylist = playlist;
			intent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast (intent);
		}
	}

	/**
	 * Matches the prefix of the ACTION_ and BROADCAST_ names, not the EXTRA_ keys.
	 */
	public static String getPackagePrefix () {
		return "com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.";
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist
	 *            the currentPlaylist to set
	 */
	static void setCurrentPlaylist (Playlist currentPlaylist) {
		Shoutcastradio_1607608487_35bbcad123_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * An explicit intent aimed at this service; a max age of 0 disables the staleness check, so
	 * any saved copy is accepted regardless of age.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent (ACTION_LOAD, null, context, Shoutcastradio_1607608487_35bbcad123_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Updates both the in-memory copy used for broadcast extras and the persisted copy read by
	 * getStatus.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		saveStatus (STATUS, status);
	}

	private void saveStatus (String name, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences (SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit ();
			if (editor != null) {
				editor.putString (name, status.name ());
				// commit writes synchronously, so a getStatus call made after this returns already
				// sees the new value.
				editor.commit ();
			}
		}
	}
}
