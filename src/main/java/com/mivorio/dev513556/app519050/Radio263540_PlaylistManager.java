/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so the static helpers can read the state from any
 * context. A successful load or expansion stores its result in the static currentPlaylist, which
 * later EXPAND and SAVE requests read, so a load must come before them. Cancel intents are handled
 * in onStartCommand on the main thread, which sets a flag and cancels the active loader or builder
 * while queued work is still running.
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
 * Loads, expands and saves playlists in the background and reports the
 * outcome through local broadcasts.
 */
public class Radio263540_PlaylistManager extends IntentService {

  /**
   * Namespaces the action and broadcast names, and getPrefix exposes it to other classes.
   */
  private static final String PREFIX = "com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.";

  private static final String ACTION_LOAD
      = PREFIX + "action.LOAD";

  private static final String ACTION_EXPAND
      = PREFIX + "action.EXPAND";

  private static final String ACTION_SAVE
      = PREFIX + "action.SAVE";
  
  private static final String ACTION_CANCEL
      = PREFIX + "action.CANCEL";

  /**
   * Receivers filter on these broadcast names; the error name is private, so outside code cannot
   * reference it through this constant.
   */
  private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
  
  public static final String BROADCAST_PLAYLIST_LOADED
      = BROADCAST_PREFIX + "PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED
      = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_EXPANDED
      = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  public static final String BROADCAST_PLAYLIST_SAVED
      = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  private static final String BROADCAST_ERROR
      = BROADCAST_PREFIX + "ERROR";
  
  // Extras use a prefix without the radio id
  private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.extra.";

  public static final String EXTRA_FILENAME
      = EXTRA_PREFIX + "FILENAME";

  public static final String EXTRA_PLAYLIST_ID
      = EXTRA_PREFIX + "PLAYLIST_ID";

  public static final String EXTRA_STATUS 
      = EXTRA_PREFIX + "STATUS";

  public static final String EXTRA_MAX_AGE_MILLISECS 
      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  
  public static final String EXTRA_FILES_RES_ID 
      = EXTRA_PREFIX + "FILES_RES_ID";
  
  public static final String EXTRA_TITLES_RES_ID 
      = EXTRA_PREFIX + "TITLES_RES_ID";
  
  public static final String EXTRA_DESCRIPTIONS_RES_ID 
      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID
      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  
  public static final String EXTRA_SAVE_AFTER_EXPANDING 
      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, the max age used when a load intent carries no max-age
   * extra.
   */
  private static final long ONE_DAY_IN_MILLIS = 24L * 60L * 60L * 1000L;
  private static final long DEFAULT_MAX_AGE = ONE_DAY_IN_MILLIS;
  
  private static final String SHARED_PREF_NAME = "com.mivorio.dev513556.app519050.Radio263540.PlaylistManager";
  private static final String SHARED_PREF_STATUS = "STATUS";
  
  /**
   * broadcastError and the not-loaded broadcast copy this value into EXTRA_STATUS, so it must be
   * set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  /**
   * These are volatile because onStartCommand, on the main thread, cancels them while the worker
   * thread is using them.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader fileLoader;
  /**
   * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
   * setCurrentPlaylist callers.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only in onStartCommand and never reset, so later LOAD and EXPAND intents handled by the
   * same instance report a cancelled status.
   */
  private volatile boolean cancelled;

  public Radio263540_PlaylistManager() {
    super("Radio263540_PlaylistManager");
  }

  public static String getPrefix() {
    return PREFIX;
  }

  static Intent newLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio263540_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
    // maxAgeMillis is above zero.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or ERROR_LOADING,
   * or left at LOADING when the loader was cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    fileLoader = new Playlist.PlaylistLoader();
    if (fileLoader != null) {
      try {
        // Captured before loading, so the time spent reading the file does not add to the measured
        // age.
        long now = System.currentTimeMillis();
        fileLoader.load(this, filename);
        // The playlist is built only when the loader is neither active nor finished after load.
        // Otherwise result stays null, and only a failed loader sets a status here.
        if (! (fileLoader.isCancelled() || fileLoader.hasFailed())) {
          // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the
          // age exceeds the limit and the result is STALE with null returned; a timestamp in the
          // future gives a negative age and is also STALE.
          long fileAge = now - fileLoader.timestamp;
          if (maxAgeMillis > 0L
              && (fileAge < 0L || fileAge > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = fileLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Notify the AudioService of the loaded playlist.
            AudioService.onPlaylistLoaded(result);
          }
        } else if (fileLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
   * stored name matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
      String enumStr = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(enumStr);
    }
    return result;
  }
  
  static void setCurrentPlaylist(Playlist aPlaylist) {
    currentPlaylist = aPlaylist;
  }
  
  /**
   * A null playlist or a null or empty filename skips straight to the error path below.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null
        && filename != null
        && ! "".equals(filename)) {

      setStatus(PlaylistStatus.SAVING);
      fileLoader = new Playlist.PlaylistLoader(playlist);
      if (fileLoader == null) {
        return;
      }
      try {
        fileLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached on invalid input or an IOException; the error broadcast carries ERROR_SAVING and the
    // filename, which may be null.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
  
  /**
   * commit writes synchronously, so readStatus called elsewhere sees the new value once this
   * returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(SHARED_PREF_STATUS, newStatus);
  }
  
  private void saveStatus(String prefName, PlaylistStatus statusValue) {
    SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(prefName, statusValue.name());
        prefsEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries whatever status was set last, which is why every caller sets the status first.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }


  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, so both return true during an
   * expansion.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return s == PlaylistStatus.LOADING
        || s == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return s == PlaylistStatus.SAVING
        || s == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent is handled; every broadcast method depends on it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // An active loader is marked cancelled unless a save is in progress, while a running or
    // pending builder is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (fileLoader != null
          && (fileLoader.isPending()
              || fileLoader.isRunning())) {
        fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null
        && ((expander.isRunning()
                || expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // Set before the filename is checked, so a missing filename moves the status from LOADING
        // to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the one-day default applies, and newLoadIntent sends 0 to turn the
        // check off.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

        // If the filename is missing, report an error
        if (filename == null
            || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        final Playlist thePlaylist = loadPlaylist(filename, maxAgeMillis);

        // Cancellation is checked first, so it overrides both a loaded playlist and a failed load.
        if (cancelled
            || (fileLoader != null && fileLoader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (thePlaylist == null) {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(notLoadedIntent);
        } else {
          if (thePlaylist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast goes out, so receivers that call getCurrentPlaylist get
            // the new playlist.
            currentPlaylist = thePlaylist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
            broadcaster.sendBroadcast(loadedIntent);
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expands whatever the last load or expansion stored; if there is none, an error broadcast
        // goes out with no filename or id.
        final Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String playlistId = playlistToExpand.id;
          // Each id must name a string-array resource, because expandPlaylist passes them to
          // getStringArray; the default of 0 names no resource.
          final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off saving. A missing filename with the flag set still reaches
          // savePlaylist, which reports ERROR_SAVING.
          final boolean saveAfterExpanding = ! "".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          final Playlist aPlaylist;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          } else {
            aPlaylist = expandPlaylist(playlistToExpand, fileRes, titleRes, descRes, trackTypeRes);
          }

          // A builder cancelled during expansion overrides any result it returned.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (aPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Notify the AudioService of the expanded playlist.
            AudioService.onPlaylistExpanded(aPlaylist);

            if (aPlaylist != null) {
              Intent myIntent = new Intent();
              myIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              myIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the current playlist means a later SAVE intent writes the expanded
              // version.
              currentPlaylist = aPlaylist;
              myIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
              broadcaster.sendBroadcast(myIntent);
            }
            if (saveAfterExpanding) {
              // The save runs after the expanded broadcast, so receivers see EXPANDED before SAVED
              // or the save error.
              savePlaylist(aPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }

      } else if (ACTION_SAVE.equals(action)) {

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        setStatus(PlaylistStatus.SAVING);
        // Saves the shared current playlist; savePlaylist sets SAVING again and handles a null
        // playlist or filename.
        savePlaylist(currentPlaylist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    } 
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // work already running; the queued CANCEL intent later does nothing in onHandleIntent.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (fileLoader != null) {
          fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Asks the service to stop, which leads to onDestroy and its cancellation of any loader or
        // builder still active.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Builds a new playlist with the old id, name, link, author, description and image URL, plus
   * tracks from four parallel string arrays, or returns null when there is no playlist or no
   * resources. The builder is kept in expander so a cancel can reach it mid-build.
   */
  private Playlist expandPlaylist(Playlist oldPlaylist,
      int fileRes, int titleRes, int descRes, int trackTypeRes) {
    Playlist result = null;
    if (oldPlaylist != null) {
      Resources res = getResources();
      if (res != null) {
        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
        if (expander != null) {
          String[] files = res.getStringArray(fileRes);
          String[] titles = res.getStringArray(titleRes);
          String[] descs = res.getStringArray(descRes);
          String[] trackTypes = res.getStringArray(trackTypeRes);

          Playlist.PlaylistBuilder builder = expander;
          builder.link = oldPlaylist.link;
          builder.author = oldPlaylist.author;
          builder.description = oldPlaylist.description;
          builder.imageUrl = oldPlaylist.imageUrl;

          result = builder.addTracks(files, titles, descs, trackTypes).build();
        }
      }
    }
    return result;
  }

}
