/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers start it with an ACTION_* intent
 * (createLoadIntent builds the load one). onHandleIntent passes the request to loadPlaylist or
 * savePlaylist, or builds an expanded playlist from resource arrays. Each step records a
 * PlaylistStatus through setStatus, both in a field and in shared preferences, so the static
 * isLoading/isSaving/isExpanding helpers can check progress from another component. The loaded or
 * expanded playlist is kept in a static field, and ACTION_CANCEL is acted on in onStartCommand on
 * the main thread rather than waiting in the worker queue.
 */
package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for manipulating {@link Playlist} objects
 * in a background thread.
 */
public class Shoutcastradio_1627134769_d26b15bc22_PlaylistManager extends IntentService {
	private static final String NAME_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.";

	public static final String ACTION_LOAD = NAME_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = NAME_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = NAME_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = NAME_PREFIX + "action.CANCEL";

	// extras use a shorter prefix than actions and broadcasts
	public static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_PREFIX = NAME_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String STATE_PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager";
	private static final String STATE_KEY_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives each service instance, which IntentService stops when its
	 * queue empties; it is read and replaced through getCurrentPlaylist/setCurrentPlaylist and by
	 * the load and expand handlers.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; loader and expander are the handles the main
	 * thread uses to cancel work in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;


	/**
	 * Constructs a {@link Shoutcastradio_1627134769_d26b15bc22_PlaylistManager}. Creates an
	 * {@link IntentService} with a worker thread that handles
	 * each asynchronous request one-at-a-time.
	 */
	public Shoutcastradio_1627134769_d26b15bc22_PlaylistManager() {
		super(Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
		// this intent accepts a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Falls back to UNKNOWN when the preferences hold no status, for example before setStatus has
	 * ever run.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATE_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isLoading, so a caller sees the whole expand step as busy in
	 * either check.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	public static String getExtraPrefix() {
		return NAME_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is left alone so a write already under way is not cancelled;
		// only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// IntentService queues intents for its single worker thread, so a cancel handled in
		// onHandleIntent would only run after the job it is meant to stop; here, on the main
		// thread, it flags and cancels the live loader and expander at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * In response to a request to load, expand, or save a playlist, this method is invoked on
	 * a separate worker thread intended for background work and reports the result of the
	 * operation back to the application via a broadcast Intent.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				// When the extra is absent the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, so a
				// saved playlist 2 hours old is accepted and one 25 hours old is reported as
				// STALE.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60L * 60L * 24L);	// default to 24 hour staleness
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, since the main thread may
					// have cancelled the loader while it read; any of the three signals reports
					// CANCELLED_LOADING instead of a result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded (STALE, NOT_FOUND or
							// ERROR_LOADING).
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bcast);
						} else {
							if (playlist != null) {
								Intent bcast = new Intent();
								bcast.setAction(BROADCAST_PLAYLIST_LOADED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the current one before the broadcast
								// is sent, so receivers calling getCurrentPlaylist see it.
								currentPlaylist = playlist;
								bcast.putExtra(EXTRA_FILENAME, filename);
								bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(bcast);
							}
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist; without one there is nothing to
				// expand and the request ends as ERROR_EXPANDING.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = oldPlaylist.id;
					Playlist newPlaylist = null;

					// Each resource ID defaults to 0 when its extra is missing, and that 0 is
					// passed on to getStringArray unchanged.
					int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename leaves the extra in
					// charge, and savePlaylist then ends with ERROR_SAVING.
					boolean saveAfter =
							"".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// The builder is stored in the field before tracks are added so
							// onStartCommand or onDestroy can cancel it while it works; it takes
							// the old id and name, and the lines below copy description, author,
							// image and link.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(trackFilesResId);
								String[] titles = res.getStringArray(trackTitlesResId);
								String[] descriptions = res.getStringArray(trackDescriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.link = oldPlaylist.link;
								newPlaylist =
										expander.addTracks(files, titles, descriptions, trackTypes).build();

							}
						}
					}
					// A builder cancelled during addTracks or build is reported as
					// CANCELLED_EXPANDING with the old playlist id, ahead of the null-result
					// check.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the new playlist here, before currentPlaylist
							// is replaced.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent bcast = new Intent();
								bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								bcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(bcast);
							}

							// Saving follows the expanded broadcast, so receivers hear of the
							// expansion first and then get a separate PLAYLIST_SAVED or ERROR
							// broadcast.
							if (saveAfter) {
								savePlaylist(newPlaylist, filename);
							}
						}
					}
				}


			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this queued request runs, which may be
				// one loaded or expanded by an earlier request.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Each load gets a new loader assigned to the field so the main thread can cancel this
		// particular read.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before reading, and age is now minus the saved timestamp; a
				// timestamp 3,600,000 ms before now gives an age of one hour.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read returns null and leaves the status unchanged; a failed one sets
				// ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long ageMillisecs = now - loader.timestamp;
					// A max age of 0 or less accepts any age; otherwise the age must lie between 0
					// and the limit, so a timestamp later than now (negative age) counts as STALE.
					if (maxAgeMillisecs <= 0l || (ageMillisecs >=0l && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null or empty input fails before any loader is created; the error broadcast carries the
		// filename when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, and onDestroy checks for SAVING status so it
			// leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Each status change goes both to the volatile field, which this instance's broadcasts read,
	 * and to shared preferences, which the static status helpers read.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATE_KEY_STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the broadcast that follows it.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the status set last, so callers set the specific error or cancel
	 * status first; filename and playlist id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bcast);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bcast);
	}
}
