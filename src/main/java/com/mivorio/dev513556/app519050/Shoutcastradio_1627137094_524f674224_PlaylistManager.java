/*
 * Loads a playlist from a file, expands the last loaded playlist with tracks taken from
 * string-array resources, and saves it back, reporting each outcome through local broadcasts.
 * IntentService handles LOAD, EXPAND and SAVE intents one at a time on its worker thread in
 * onHandleIntent. CANCEL is caught earlier in onStartCommand on the main thread, which sets the
 * cancelled flag and marks the current loader and expander as cancelled. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can query
 * progress from other components. EXPAND and SAVE act on the static lastPlaylist, so a successful
 * LOAD or a call to setLastPlaylist must come first.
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

public class Shoutcastradio_1627137094_524f674224_PlaylistManager extends IntentService {
	/**
	 * Only actions and broadcasts use this prefix; the extra keys below use a shorter one, so
	 * build names from these constants rather than from getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Assigned in onCreate; every result goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process hear them.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String APP_PREFS = "com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	// default is 1 day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields, not locals, so a cancel arriving on the main thread can reach the instance
	 * that is currently working.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance and carries the loaded playlist into later
	 * EXPAND and SAVE intents.
	 */
	private static Playlist lastPlaylist;

	public Shoutcastradio_1627137094_524f674224_PlaylistManager() {
		super("Shoutcastradio_1627137094_524f674224_PlaylistManager");
	}

	/**
	 * The max age is set explicitly because leaving it out makes onHandleIntent fall back to one
	 * day, which is 86,400,000 ms.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1627137094_524f674224_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null on cancel, stale data, a missing file or a load failure, and sets the matching
	 * status in each case except cancel; the caller then picks the broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		long startTime = 0L;
		Playlist pl = null;
		PlaylistStatus errStatus = null;
		if (loader != null) {
			try {
				startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// If we've been cancelled, then give up
				} else if (!loader.hasFailed()) {
					// Only accept the playlist if it isn't older than the allowed age
					long age = startTime - loader.timestamp;
					// A max age of 0 or less skips the check. With a max age of 86,400,000 and a
					// timestamp 90,000,000 ms before startTime, the age exceeds the limit and the
					// result is STALE; a timestamp later than startTime gives a negative age and
					// is also STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						errStatus = PlaylistStatus.STALE;
					} else {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the caller sends its loaded
						// broadcast.
						AudioService.onPlaylistLoaded(pl);
					}
				} else {
					errStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				errStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errStatus != null) {
				setStatus(errStatus);
			}
		}
		return pl;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code set the playlist that EXPAND and SAVE will act on without a LOAD.
	 */
	static void setLastPlaylist(Playlist pl) {
		lastPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING plus an error
	 * broadcast, the same path an IOException takes; only a successful save returns early.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if ((pl == null) || (filename == null) || "".equals(filename)) {
			// Nothing to save
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving; onDestroy leaves it alone because the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * The field is written first so the broadcasts that follow read the new status, then the value
	 * is persisted for the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status= status;
		storeStatus(STATUS_KEY,status);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String statusKey,PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor= prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so the new status is stored before this method
				// returns.
				editor.commit();
			}
		}
	}	

	/**
	 * The status name tells receivers which failure occurred; filename and playlist id are added
	 * only when known.
	 */
	private void sendErrorBroadcast(String sourceFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (sourceFilename != null) {
			intent.putExtra(EXTRA_FILENAME, sourceFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (loadStatus(context) == PlaylistStatus.EXPANDING);		
	}

	/**
	 * Reads the persisted status rather than the field, so it needs no running instance of the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=loadStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=loadStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is never interrupted here; only an unfinished load or expansion is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				// It's ok to cancel if we're not saving, and loading/expansion hasn't completed
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// Cancellation is checked before the result, so a playlist built just before a
				// cancel is reported as CANCELLED_LOADING and is not kept.
				final Playlist pl = loadPlaylist(filename, maxAgeMillis);
				// If we've cancelled loading or expansion at any stage, then report an error
				if (cancelled || (loader != null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (pl == null) {
					// The status sent here is the one loadPlaylist set, for example STALE or
					// NOT_FOUND.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					if (pl != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored so that later EXPAND and SAVE intents use this playlist.
						lastPlaylist = pl;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = lastPlaylist;
				final String plid = (source != null) ? source.id : null;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					// Missing resource ids default to 0, which is never a valid id, so
					// getStringArray below would throw Resources.NotFoundException.
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist pl;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, source.id);
						return;
					} else if (source == null) {
						pl = null;
					} else {
						final Resources res = getResources();
						if (res == null) {
							pl = null;
						} else {
							// The builder keeps the source id and name, copies the metadata
							// fields, and gets its tracks from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (expander != null) {
								String[] files = res.getStringArray(fileResId);
								String[] titles = res.getStringArray(titleResId);
								String[] descriptions = res.getStringArray(descriptionResId);
								String[] trackTypes = res.getStringArray(trackTypeResId);
								expander.description = source.description;
								expander.link = source.link;
								expander.imageUrl = source.imageUrl;
								expander.author = source.author;
								pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								pl = null;
							}
						}
					}
					// Checked after building because a cancel from the main thread can land while
					// addTracks is running.
					if (expander != null && expander.isCancelled()) {
						// We've cancelled, so stop here
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, plid);
						return;
					} else if (pl == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, plid);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which replaces lastPlaylist
						// below.
						AudioService.onPlaylistExpanded(pl);
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = pl;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save happens after the expanded broadcast, so receivers see EXPANDED
						// before SAVED or a save error.
						if (save) {
							savePlaylist(pl, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; if lastPlaylist is null, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// Cancel loading and expansion
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any expander that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
