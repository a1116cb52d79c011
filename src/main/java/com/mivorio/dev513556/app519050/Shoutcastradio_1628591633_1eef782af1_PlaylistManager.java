/*
 * Runs playlist load, expand and save requests one at a time on a background worker, picking the
 * work by intent action, and reports each outcome through local broadcasts that carry the
 * filename, playlist id or status name. A single static playlist is shared across requests: a
 * successful load or expand replaces it, and expand and save read it, so either needs a prior load
 * or setCurrentPlaylist call. Each step writes a status to private shared preferences, so the
 * static query helpers can answer from any context without a service instance. A cancel request is
 * acted on in onStartCommand, which marks the running loader or builder cancelled so that checks
 * on the worker see it.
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

public class Shoutcastradio_1628591633_1eef782af1_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.";
	/**
	 * Drops the last character, the trailing dot of ACTION_PREFIX, so the preferences file is
	 * named by the prefix alone.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String PREF_STATUS = "STATUS";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use this shorter prefix, so they do not start with ACTION_PREFIX.
     */
    private static final String MANAGER_EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";

    static final String ACTION_PLAYLIST_LOADED =  ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";

    static final String ACTION_PLAYLIST_NOT_LOADED =  ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";

    static final String ACTION_PLAYLIST_SAVED =  ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";

    static final String ACTION_PLAYLIST_EXPANDED =  ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_ERROR =  ACTION_PREFIX +
            "broadcast.ERROR";
    
    static final String EXTRA_FILENAME = MANAGER_EXTRA_PREFIX + "extra.FILENAME";

	static final String EXTRA_PLAYLIST_ID =  MANAGER_EXTRA_PREFIX +
            "extra.PLAYLIST_ID";
    
    static final String EXTRA_FILES_RES_ID =  MANAGER_EXTRA_PREFIX +
            "extra.FILES_RES_ID";
    
    static final String EXTRA_TITLES_RES_ID =  MANAGER_EXTRA_PREFIX +
            "extra.TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID =  MANAGER_EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";
    
    static final String EXTRA_TRACK_TYPES_RES_ID =  MANAGER_EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID";
    
    static final String EXTRA_SAVE_AFTER_EXPANDING =  MANAGER_EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS =  MANAGER_EXTRA_PREFIX +
            "extra.STATUS";
    
    /**
     * Read as a long in milliseconds; zero or negative accepts a cached file of any age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =  MANAGER_EXTRA_PREFIX +
            "extra.MAX_AGE_MILLISECS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker in onHandleIntent, hence
	 * volatile; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts report this in-memory value, while
     * the static helpers read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save; onStartCommand and onDestroy mark it cancelled from another
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives a service instance and is shared between separate requests and the
     * static accessors.
     */
    private static Playlist currentPlaylist;

	public Shoutcastradio_1628591633_1eef782af1_PlaylistManager() {
		super("Shoutcastradio_1628591633_1eef782af1_PlaylistManager");
	}

	/**
	 * Sets max age 0 so the load accepts the file whatever its timestamp; without this extra,
	 * onHandleIntent would apply its non-zero default.
	 */
	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent intent = new Intent(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.ACTION_LOAD, null,
				ctxt, Shoutcastradio_1628591633_1eef782af1_PlaylistManager.class);
		intent.putExtra(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status, so it reflects the latest setStatus by any instance, and returns
	 * UNKNOWN when nothing was stored yet. saveStatus writes enum names, so valueOf maps them
	 * back.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
            if (settings.contains(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.PREF_STATUS)) {
                String statusStr = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
		}
        return status;
	}

    public static String getActionPrefix() {
        return Shoutcastradio_1628591633_1eef782af1_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Lets other code seed the shared playlist that ACTION_EXPAND and ACTION_SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playList) {
	    currentPlaylist = playList;
    }
	
	/**
	 * Sets ERROR_SAVING and sends an error broadcast when the playlist or filename is null or
	 * empty, or when save throws; on success it sets SAVED and broadcasts ACTION_PLAYLIST_SAVED.
	 * The loader field is replaced here, so a cancel arriving during a save sees the saving
	 * loader.
	 */
	private void savePlaylist(Playlist playList, String filename) {
		boolean success = false;
		if (playList != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playList);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
                    setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
				}
			}
		}
		if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}
	/**
	 * Returns null unless the file was read without cancel or failure and is young enough. The
	 * status is then NOT_FOUND, STALE, ERROR_LOADING, or still LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The reference time is taken before load, so the age leaves out the time spent
                // reading. Example: with maxAge 5000 and a file stamped 3000 ms earlier, age is
                // 3000 and the playlist is accepted; stamped 8000 ms earlier, it is STALE. A
                // timestamp later than this time gives a negative age, which is STALE unless
                // maxAge is non-positive.
                long cacheTime = System.currentTimeMillis();
                loader.load(this, filename);
                boolean cancelled = loader.isCancelled() || loader.hasFailed();
                if (!cancelled) {
                    // a non-positive maxAge accepts a file of any age
                    long age = cacheTime - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist here, before
                        // onHandleIntent stores it in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status, so they work from any context but see only
     * what the last setStatus committed.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Keeps the field and the preferences copy in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
		saveStatus(PREF_STATUS, status);
	}


	/**
	 * Receivers get only the filename of the saved file; unlike error broadcasts, no status extra
	 * is added.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled, since every broadcast path uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // the loader is not cancelled while a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The builder is cancelled only while pending or running, so a finished expansion is left
        // as it is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Shoutcastradio_1628591633_1eef782af1_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent this non-zero default applies, unlike createLoadIntent,
                // which passes 0.
                final long maxAge = intent.getLongExtra(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel during the load shows up here through the flag or the loader; the
                    // result is CANCELLED_LOADING and an error broadcast, even if a playlist was
                    // read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a fresh, uncancelled load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.EXTRA_FILENAME, filename);
    					    broadcastIntent.putExtra(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                         }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn why nothing was loaded from this status, which is
                        // NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
				} else {
                    // A null or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			} else if (Shoutcastradio_1628591633_1eef782af1_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds from the shared playlist, so a prior load or setCurrentPlaylist
                // is required; with none, the request ends as ERROR_EXPANDING.
                Playlist source = Shoutcastradio_1628591633_1eef782af1_PlaylistManager.currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
				if (source != null) {
					playlistId = source.id;
                    // Each extra names a string-array resource, and the four arrays are passed
                    // together to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving then depends only on
                    // the flag, and savePlaylist reports ERROR_SAVING for it.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only the flag set by onStartCommand is checked before building; a cancel
                    // after this point is seen through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the source id and name, so the expanded playlist
                            // replaces the source under the same id; the description, author,
                            // image and link are copied across.
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.imageUrl = source.imageUrl;
                                expander.link = source.link;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
					// Cancellation wins over a built playlist: the playlist is discarded and
					// currentPlaylist stays as it was.
					if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else  if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, and is called before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist now points at the expanded version, so a later
                                // ACTION_SAVE writes that version.
                                currentPlaylist = playlist;
					            broadcastIntent.putExtra(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        // The save runs after the EXPANDED broadcast, and savePlaylist moves the
                        // status on to SAVED or ERROR_SAVING.
                        if (saveAfter) {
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
			} else if (Shoutcastradio_1628591633_1eef782af1_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set again inside savePlaylist; if currentPlaylist is null or no
                // filename was given, the request ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				savePlaylist(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.currentPlaylist, intent.getStringExtra(
						Shoutcastradio_1628591633_1eef782af1_PlaylistManager.EXTRA_FILENAME));
			} else 	if (Shoutcastradio_1628591633_1eef782af1_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancel = intent != null && Shoutcastradio_1628591633_1eef782af1_PlaylistManager.ACTION_CANCEL.equals(intent.getAction());
        if (cancel) {
            this.cancelled = true;

            if (loader != null) {
                // The loader is cancelled by setting its state directly; the load path then sees
                // it through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, and the cancel intent is still passed to super below,
            // where its queued handling does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


	/**
	 * The status extra comes from the field, so callers set the failure status first; the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so a getStatus call right after setStatus already sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(Shoutcastradio_1628591633_1eef782af1_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}


}
