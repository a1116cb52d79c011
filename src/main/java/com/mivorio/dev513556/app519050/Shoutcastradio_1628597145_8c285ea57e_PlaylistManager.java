/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving the current playlist to a
 * file. Each step records a PlaylistStatus in a volatile field and in private shared preferences,
 * so other components can poll it through the static readers. Results and failures go out as local
 * broadcasts. The last loaded or expanded playlist is kept in a static field, which expansion and
 * saving read. A cancel intent is handled in onStartCommand on the main thread, so it can flag the
 * loader and builder while another job is still running.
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

public class Shoutcastradio_1628597145_8c285ea57e_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.mivorio.dev513556.app519050";
	private static final String ACTION_PREFIX = PACKAGE + ".Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.";
	private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.";
    /**
     * Written by the worker thread through setStatus and read by broadcastError and by onDestroy
     * on the main thread; volatile so each thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String STATUS_SHARED_PREF = PACKAGE + ".Shoutcastradio_1628597145_8c285ea57e.PlaylistManager";
    /**
     * Replaced on every load and every save, so a cancel from onStartCommand or onDestroy reaches
     * only the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by expansion and not cleared afterwards, so a later load's cancellation check also
     * consults the last expansion's builder.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Once set by a cancel intent it stays true for this service instance, so any job still queued
     * on it reports cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances; loads, expansions and setCurrentPlaylist write it,
     * and expansion and saving read it.
     */
    private static Playlist currentPlaylist;

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Used only when a load intent carries no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L; //1 day

	public Shoutcastradio_1628597145_8c285ea57e_PlaylistManager() {
        super("Shoutcastradio_1628597145_8c285ea57e_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because that test runs only
     * when maxAgeMillis > 0, so any cached file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Resources resources;
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Stored before any work starts, so isLoading already reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
                Playlist playlist = null;
                // A null or empty filename fails at once; broadcastError leaves out a null
                // filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns, even when a playlist was
                    // read; in that case the playlist is not made current and an error is
                    // broadcast instead.
                    if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored as current before the broadcast goes out, so receivers that
                            // call getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra carries the reason loadPlaylist recorded, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell a stale file
                        // from a missing one.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                Playlist playlist = null;
                // Reads the static into a local once, so that setCurrentPlaylist on another thread
                // cannot swap the playlist partway through expansion.
                final Playlist currentPlaylist_ = currentPlaylist;

                if (currentPlaylist_ == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = currentPlaylist_.id;
                // Each id defaults to 0 when its extra is missing; Resources.getStringArray throws
                // NotFoundException for an id that does not exist, so callers must supply all four
                // ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not the empty string; a null
                // filename passes this test, but savePlaylist then records ERROR_SAVING.
                boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Checked before any resources are read, so a cancel that arrived earlier skips
				// building entirely.
				if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
				}
                else {
                    resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the current playlist's id and name, and the
                        // next lines copy its source, description, link and image URL.
                        builder = new Playlist.PlaylistBuilder(currentPlaylist_.id, currentPlaylist_.name);
                        if(builder != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            builder.source = currentPlaylist_.source;
                            builder.description = currentPlaylist_.description;
                            builder.link = currentPlaylist_.link;
                            builder.imageUrl = currentPlaylist_.imageUrl;
                            // The four arrays are passed in parallel to addTracks, so entry i of
                            // each describes one track.
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // onStartCommand or onDestroy may cancel the builder during build; the result is
                // then dropped and neither stored nor broadcast.
                if(builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the broadcast and before
                    // it replaces the static current playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the expanded broadcast, so the stored status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment; if none is current,
                // savePlaylist records ERROR_SAVING and broadcasts an error.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
			}
        }
    }

    /**
     * Return the status stored in shared preferences
     * @param context to get the shared preferences from
     * @return the status (or PlaylistStatus.UNKNOWN if the status cannot be determined)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // putStatus always stores an enum name(), so valueOf gets a matching constant; a stored
        // string that matched no constant would make valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(STATUS_SHARED_PREF, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns true if a playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last status written, even after the
        // service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is currently being loaded or expanded
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // LOADING and EXPANDING both count, because expansion also replaces the current playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being saved or expanded (to save)
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts because an expansion may save the playlist when it finishes.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save in progress is not flagged as
        // cancelled; a running or pending builder is always cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued, so flags set
        // here are seen by the job already running on the worker thread.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(builder != null) {
                builder.cancel();
            }
            stopSelf();
        }

        // The super call also queues the cancel intent, which then reaches onHandleIntent and does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);

	}

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

        // A new loader for each call, stored in the field so that onStartCommand and onDestroy can
        // cancel this load.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                final long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, if loadStart is 100,000,000 and the file timestamp is
                    // 10,000,000, age is 90,000,000, which exceeds the 86,400,000 default, so the
                    // status is STALE. A timestamp later than loadStart gives a negative age and
                    // is also stale.
                    final long age = loadStart - loader.timestamp;
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }

		return playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced with one that wraps the playlist; onDestroy does not
            // flag it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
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
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the status is written to preferences, so broadcastError,
     * which reads the field, reports the new status.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
        putStatus(STATUS_PREF_KEY, status);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(STATUS_SHARED_PREF, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the next step and
                // readStatus in another component sees it.
                editor.commit();
            }
        }
    }

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which stage failed; the filename and playlist id are
        // added only when they are known.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
	}
}
