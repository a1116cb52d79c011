/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, so the static
 * checks such as getStatus and isLoadingOrExpanding can read it from any context. Outcomes go out
 * through LocalBroadcastManager. The static currentPlaylist links the actions: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it out. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can reach a loader or builder that is already running.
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

public class Radio251633_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; null until a LOAD succeeds or
	 * setCurrentPlaylist is called, and EXPAND fails without it.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status; broadcastError reads it, while getStatus reads the
	 * persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio251633_PlaylistManager() {

		super(Radio251633_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String downloadFileName) {

		Intent result = new Intent("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.action.LOAD", null, context, Radio251633_PlaylistManager.class);
		result.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", downloadFileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// maxAge > 0; intents without this extra get 86400000 ms instead.
		result.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Returns the playlist only for a fresh, uncancelled, successful load, otherwise null. For
	 * example, with maxAge 86400000 and a timestamp 90000000 ms old, age > maxAge, so the status
	 * becomes STALE and null comes back; a timestamp in the future gives a negative age and is
	 * also stale.
	 */
	private Playlist loadPlaylist(String downloadFileName, long maxAge) {

		Playlist result = null;
		// Kept in the field so CANCEL and onDestroy can mark this loader cancelled while load
		// runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {

				// Taken before loading, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, downloadFileName);
				// A cancelled loader sets no status here, so the status stays LOADING, and a
				// failed one sets ERROR_LOADING. The result stays null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long downloadedAt = loader.timestamp;
					long age = now - downloadedAt;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {

						//the playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {

						result = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException fnfex) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ex) {

				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, so callers need no service instance; UNKNOWN when nothing was
	 * stored yet. A stored string that is not an enum name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {

			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}

		return result;
	}

	public static String getActionPrefix() {

		return "com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {

		Radio251633_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING plus an
	 * ERROR broadcast. On success the status becomes SAVED and PLAYLIST_SAVED is sent.
	 */
	private void savePlaylist(Playlist playlist, String downloadFileName) {

		boolean result = false;

		if (playlist != null && downloadFileName != null && !"".equals(downloadFileName)) {

			// While the status is SAVING, onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {

					loader.save(this, downloadFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(downloadFileName);
					result = true;

				} catch (IOException ex) {

					ex.printStackTrace();
				}
			}
		}

		if (!result) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(downloadFileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String downloadFileName) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", downloadFileName);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus value) {

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current status field, so callers set the failure status
	 * first. File name and playlist id are added only when non-null.
	 */
	private void broadcastError(String downloadFileName, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
		if (downloadFileName != null) {

			broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", downloadFileName);
		}

		if (playlistId != null) {

			broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {

		return Radio251633_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {

		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Every broadcast goes through this instance, which exists before any intent is handled
		// because onCreate runs first.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Copied to a local so the checks and the write act on the same loader even if the field
		// changes meanwhile.
		Playlist.PlaylistLoader loader = this.loader;
		if (this.status != PlaylistStatus.SAVING && loader != null) {

			if (loader.isPending() || loader.isRunning()) {

				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		Playlist.PlaylistBuilder expander = this.expander;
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
			if ("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.action.LOAD".equals(action)) {

				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String downloadFileName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				Playlist playlist = null;
				if (downloadFileName != null && !"".equals(downloadFileName)) {

					playlist = loadPlaylist(downloadFileName, maxAge);

					// Cancellation is tested before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (this.cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(downloadFileName, null);

					} else if (playlist == null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status that loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", downloadFileName);
						this.broadcaster.sendBroadcast(broadcastIntent);

					} else if (playlist != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored in the shared static field, so later EXPAND and SAVE intents work
						// on this playlist.
						Radio251633_PlaylistManager.this.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", downloadFileName);
						broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}

				} else {

					// A null or empty file name never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(downloadFileName, null);
				}

			} else if ("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist origPlaylist = Radio251633_PlaylistManager.this.currentPlaylist;

				if (origPlaylist != null) {

					String playlistId = origPlaylist.id;

					Resources res = getResources();
					// An absent extra yields 0, which names no resource, so getStringArray below
					// would throw Resources.NotFoundException.
					int filesArrayId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String saveFileName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty name; a null name passes this test and
					// is later rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(saveFileName)) && intent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Bails out before building when CANCEL already arrived.
					if (this.cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;

					} else if (origPlaylist != null && res != null) {

						// The builder takes id and name; the other metadata is copied across, and
						// the tracks come from the four resource arrays.
						this.expander = new Playlist.PlaylistBuilder(
								origPlaylist.id,
								origPlaylist.name);

						if (this.expander != null) {

							String[] files = res.getStringArray(filesArrayId);
							String[] titles = res.getStringArray(titlesArrayId);
							String[] descriptions = res.getStringArray(descriptionsArrayId);
							String[] trackTypes = res.getStringArray(trackTypesArrayId);

							this.expander.author = origPlaylist.author;
							this.expander.imageUrl = origPlaylist.imageUrl;
							this.expander.description = origPlaylist.description;
							this.expander.link = origPlaylist.link;

							playlist = this.expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}

					// A cancelled builder wins over any playlist it returned.
					if (this.expander != null && this.expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {

							//broadcast that the playlist is expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE writes the expanded
							// version.
							Radio251633_PlaylistManager.this.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {

							// Runs after the EXPANDED broadcast, so the status moves from EXPANDED
							// through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(playlist, saveFileName);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the shared field holds; null leads to ERROR_SAVING.
				Playlist origPlaylist = Radio251633_PlaylistManager.this.currentPlaylist;
				String downloadFileName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
				savePlaylist(origPlaylist, downloadFileName);
			}
		}
	}

	/**
	 * CANCEL is acted on here on the main thread, before queuing, so it can mark a running loader
	 * or builder cancelled. The intent is still passed to super and queued, but onHandleIntent has
	 * no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();
			if ("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.action.CANCEL".equals(action)) {

				this.cancelled = true;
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
}
