/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE. LOAD reads a
 * file through Playlist.PlaylistLoader, checks the file's age and publishes the result to the
 * static currentPlaylist and to AudioService. EXPAND rebuilds currentPlaylist from four resource
 * string arrays and can chain into a save. Every step is recorded with setStatus, both in a field
 * and in shared preferences, so the static is* helpers can report progress. CANCEL is handled on
 * the main thread in onStartCommand, and the worker checks for it after each step.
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
 * Intents are handled one at a time on a single worker thread, so LOAD, EXPAND and SAVE never
 * overlap within one instance. onStartCommand and onDestroy run on the main thread, which is why
 * the shared fields are volatile.
 */
public class Radio263608_PlaylistManager extends IntentService {

  /**
   * Every action and broadcast string below begins with this prefix. The EXTRA_ keys use a
   * different namespace that lacks the "Radio263608." segment.
   */
  private static String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.";

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * onHandleIntent dispatches only these four actions. Any other action is ignored.
   */
  private static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.action.CANCEL";

  /**
   * The preferences file holds the single key PREF_STATUS, whose value is the name of a
   * PlaylistStatus constant.
   */
  public static final String SHARED_PREFS_FILE = "com.mivorio.dev513556.app519050.Radio263608.PlaylistManager";
  public static final String PREF_STATUS = "STATUS";

  public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT. ERROR and NOT_LOADED also
   * carry EXTRA_STATUS.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.ERROR";

  /**
   * Static, so it outlives each service instance. It is replaced only after a successful,
   * uncancelled load or expand, and it is the input to both EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  /**
   * The loader field is also reassigned by savePlaylist, so during a save it holds the saving
   * loader, not a reading one.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Nothing in this class resets the flag. After a CANCEL, every later LOAD or EXPAND handled by
   * the same instance ends as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Assigned in onCreate. Every broadcast helper depends on onCreate having run first.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Radio263608_PlaylistManager() {
    super("Radio263608_PlaylistManager");
  }

  /**
   * Creates an intent that asks this service to load the playlist stored
   * in the given file, regardless of its age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio263608_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
    // accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable or cancelled. If the loader reports
   * cancellation without throwing, the status is left unchanged here; an error sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Worked example: with maxAgeMillis = 86400000 and a file stamped 90000000 ms ago, age >
    // maxAgeMillis, so the status becomes STALE and the method returns null. A timestamp in the
    // future gives a negative age and is also treated as stale.
    Playlist playlist = null;
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    // The loader is published to the field before loading so that onStartCommand can mark it
    // CANCELLED while load() is still running.
    this.loader = loader;
    if (this.loader != null) {
      try {
        // Load from storage and determine whether stale or fresh
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // Only the fresh path notifies AudioService. The caller assigns currentPlaylist later,
            // and only if the load was not cancelled.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored text is not
   * a constant name.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
      String statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty filename, or no playlist, fails at once with ERROR_SAVING. The error
    // broadcast then carries whatever filename was passed, possibly null.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Wraps the playlist for writing. onDestroy skips cancelling the loader while the status is
    // SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      // Save to storage
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Every transition is written to preferences with commit(), a blocking write on the worker
   * thread, so the static queries see it on return.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(PREF_STATUS, newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status name lets receivers tell apart the kind of failure, such as NOT_FOUND or
    // CANCELLED_EXPANDING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted status rather than the field, so it works without a service instance.
    return getStoredStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    // EXPANDING counts as loading here, and it also counts as saving in isSaving.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is pending or running is marked CANCELLED, except while saving, so an
    // in-progress save is not flagged.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning()) {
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
    // A null intent is ignored.
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to 86400000 ms, one day, when the extra is absent. createLoadIntent always
      // supplies 0 instead.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (filename == null || "".equals(filename)) {
	setStatus(PlaylistStatus.ERROR_LOADING);
	broadcastError(filename, null);
      } else {
	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	// Cancellation is checked after the load returns, because CANCEL can set the flag or the
	// loader state at any moment during it.
	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	  setStatus(PlaylistStatus.CANCELLED_LOADING);
	  broadcastError(filename, null);
	} else {
	  if (playlist != null) {
	    currentPlaylist = playlist;
	    Intent broadcast = new Intent();
	    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(EXTRA_FILENAME, filename);
	    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(broadcast);
	  } else {
	    // The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
	    // ERROR_LOADING.
	    Intent broadcast = new Intent();
	    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(EXTRA_STATUS, status.name());
	    broadcast.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcast);
	  }
	}
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist != null) {
	String playlistId = playlist.id;
	// Each id defaults to 0 when its extra is missing, which is not a valid resource id, so
	// callers must supply all four arrays.
	int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	String filename = intent.getStringExtra(EXTRA_FILENAME);
	// A null filename passes this check. Saving is then attempted, and savePlaylist fails with
	// ERROR_SAVING.
	boolean save = !"".equals(filename)
	    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	Playlist expandedPlaylist = null;
	// A CANCEL received before this point stops the expansion before any resources are read.
	if (cancelled) {
	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	  broadcastError(null, playlist.id);
	  return;
	} else if (playlist != null) {
	  Resources resources = getResources();
	  if (resources != null) {
	    // The builder starts from the current playlist's id and name. Description, image URL,
	    // author and link are copied over, so the metadata is carried unchanged into the expanded
	    // playlist.
	    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
	    if (expander != null) {
	      String[] files = resources.getStringArray(filesId);
	      String[] titles = resources.getStringArray(titlesId);
	      String[] descriptions = resources.getStringArray(descriptionsId);
	      String[] trackTypesStrings = resources.getStringArray(trackTypesId);
	      expander.description = playlist.description;
	      expander.imageUrl = playlist.imageUrl;
	      expander.author = playlist.author;
	      expander.link = playlist.link;
	      expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypesStrings).build();
	    }
	  }
	}
	// Cancellation during the build takes priority over any result the builder returned.
	if (expander != null && expander.isCancelled()) {
	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	  broadcastError(null, playlistId);
	} else if (expandedPlaylist != null) {
	  setStatus(PlaylistStatus.EXPANDED);
	  // AudioService gets the expanded playlist. currentPlaylist is replaced only afterwards.
	  AudioService.onPlaylistExpanded(expandedPlaylist);
	  currentPlaylist = expandedPlaylist;
	  if (expandedPlaylist != null) {
	    Intent broadcast = new Intent();
	    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    broadcastManager.sendBroadcast(broadcast);
	  }
	  // A chained save moves the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	  if (save) {
	    savePlaylist(expandedPlaylist, filename);
	  }
	} else {
	  setStatus(PlaylistStatus.ERROR_EXPANDING);
	  broadcastError(null, playlistId);
	}
      } else {
	setStatus(PlaylistStatus.ERROR_EXPANDING);
	broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // If no playlist has been loaded or expanded yet, savePlaylist ends with ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // CANCEL is acted on here, on the main thread, as soon as it arrives, rather than waiting
      // behind queued intents. It still goes to super afterwards and reaches onHandleIntent, where
      // it does nothing.
      if (ACTION_CANCEL.equals(action)) {
	cancelled = true;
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
