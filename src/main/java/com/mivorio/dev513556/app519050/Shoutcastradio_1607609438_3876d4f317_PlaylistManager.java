/*
 * Runs playlist work on the IntentService's single background worker: it loads a playlist file,
 * expands the current playlist from string-array resources, and saves it. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll it through the static readers, and reports the outcome as local broadcasts carrying the
 * filename, playlist id or status name. A static current playlist links the steps: load and expand
 * set it, while expand and save read it. Cancel requests are acted on in onStartCommand on the
 * main thread, marking the running loader and builder cancelled instead of waiting behind queued
 * work.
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
 * An IntentService that loads, expands and saves playlists in the background.
 */
public class Shoutcastradio_1607609438_3876d4f317_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.action.LOAD";

  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used only when a load intent has no max-age
   * extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

  private static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.action.SAVE";

  /**
   * A boolean extra; when true and the filename extra is not empty, the expanded playlist is saved
   * under EXTRA_FILENAME.
   */
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.action.CANCEL";

  static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.action.EXPAND";

  /**
   * Resource ids of the four string arrays read while expanding; each defaults to 0 when absent
   * from the intent.
   */
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Outcome broadcasts sent through the local broadcast manager; ACTION_ERROR carries the status
   * name and, when known, the filename or playlist id.
   */
  static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  static final String ACTION_ERROR = "com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.ERROR";

  /**
   * Private preferences file where the latest status is kept under STATUS_KEY.
   */
  private static final String PREFERENCES_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager";

  private static final String STATUS_KEY = "STATUS";

  static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
  static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Set in onCreate; every outcome goes through it, so results reach only receivers in this app's
   * process.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Static so it is shared by load, expand and save across intents; set after a successful load or
   * expand.
   */
  private static Playlist currentPlaylist;

  public Shoutcastradio_1607609438_3876d4f317_PlaylistManager() {
    super(Shoutcastradio_1607609438_3876d4f317_PlaylistManager.class.getSimpleName());
  }

  /**
   * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
   * change them on the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel request; checked after loading and before building an expansion.
   */
  private volatile boolean cancelled;

  /**
   * Creates an intent that starts this service to load the given playlist file.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero turns off the staleness check, because loadPlaylist compares ages only when the limit
    // is positive.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads the playlist file, unless it is older than maxAgeMillis (when that is positive).
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    // Kept in a field so a cancel or onDestroy can mark this loader cancelled while load runs.
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile == null)
      return null;

    Playlist playlist = null;
    try {
      // Taken before load so the time spent reading the file does not count toward the playlist's
      // age.
      long nowMillis = System.currentTimeMillis();
      playlistFile.load(this, filename);

      // A failed load sets ERROR_LOADING; a cancelled one returns without setting a status.
      if (playlistFile.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      // A cancelled load returns null here; onHandleIntent then sees isCancelled and reports
      // CANCELLED_LOADING.
      if (playlistFile.isCancelled() || playlistFile.hasFailed())
        return null;

      // Example: a file stamped 90,000,000 ms ago with a one-day limit of 86,400,000 ms is STALE;
      // a timestamp in the future gives a negative age and is also STALE.
      long ageMillis = nowMillis - playlistFile.timestamp;
      if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      playlist = playlistFile.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService hears of the playlist before the loaded broadcast is sent from
      // onHandleIntent.
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      playlist = null;
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      playlist = null;
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the last persisted status.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Stays UNKNOWN when nothing has been stored yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
        context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (preferences != null && preferences.contains(STATUS_KEY)) {
      // valueOf throws IllegalArgumentException for a string that is not an enum name; saveStatus
      // stores only enum names.
      status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    // Prefix shared by the action and broadcast constants, not by the extras, which use a shorter
    // prefix.
    return "com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Saves a playlist with the given filename
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
    // and an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Wraps the playlist in a loader, which does the writing; storing it in the field lets
      // onDestroy see it.
      playlistFile = new Playlist.PlaylistLoader(playlist);

      if (playlistFile == null)
        return;

      try {
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here keeps the error path below for failures only.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the current status and persists it
   */
  private void setStatus(PlaylistStatus status) {
    // The field feeds broadcasts from this instance, and the persisted copy serves readStatus
    // callers elsewhere.
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences =
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // next step continues.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status at the moment of failure, so receivers can tell which stage failed.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * These helpers read the persisted status rather than the field, so they work from any context
   * without the service running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be ready before any intent is handled, since every branch of onHandleIntent broadcasts.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // If saving, let it complete
    if (status != PlaylistStatus.SAVING) {
      // Stop loading
      if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
        // The loader is cancelled by setting its state directly, while the builder has a cancel
        // method.
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // Stop expanding
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before the filename is checked, so pollers see the request at once.
        setStatus(PlaylistStatus.LOADING);

        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means the one-day limit; createLoadIntent always passes 0 instead.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }

        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

        // A cancel flagged by onStartCommand or onDestroy overrides the result, even when a
        // playlist was loaded.
        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            Intent loadIntent = new Intent();
            loadIntent.setAction(ACTION_PLAYLIST_LOADED);
            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so receivers can fetch it through getCurrentPlaylist.
            com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317_PlaylistManager.setCurrentPlaylist(playlist);
            loadIntent.putExtra(EXTRA_FILENAME, fileName);
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadIntent);
          }
        } else {
          Intent loadIntent = new Intent();
          loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
          // receivers can tell why.
          loadIntent.putExtra(EXTRA_STATUS, status.name());
          loadIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(loadIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expansion works on the current playlist, so a load or an earlier expand must have set
        // it.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = Shoutcastradio_1607609438_3876d4f317_PlaylistManager.getCurrentPlaylist();
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlistId = sourcePlaylist.id;

        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test because "".equals(null) is false; savePlaylist then
        // ends with ERROR_SAVING.
        boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist playlist = null;
        // A cancel that arrived before expansion began skips building.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else {
          Resources resources = getResources();
          if (resources != null) {
            // Kept in a field so a cancel can stop it; it takes the source id and name, then its
            // metadata is copied over.
            this.playlistExpander =
                new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
            if (this.playlistExpander != null) {
              // Each id must name a string array; the four arrays go together to addTracks to form
              // the tracks.
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder expander = this.playlistExpander;
              expander.description = sourcePlaylist.description;
              expander.imageUrl = sourcePlaylist.imageUrl;
              expander.author = sourcePlaylist.author;
              expander.link = sourcePlaylist.link;
              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A cancel that arrived during the build is seen here, after build returns, and discards
        // the result.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told first; then the expanded playlist replaces the current one before
          // the broadcast.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent expandIntent = new Intent();
            expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
            com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317_PlaylistManager.setCurrentPlaylist(playlist);
            expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandIntent);
          }
          // Saving follows the expanded broadcast, so the status moves from EXPANDED to SAVING,
          // then SAVED or ERROR_SAVING.
          if (savePlaylist) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is current, whether it came from a load or an expansion.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317_PlaylistManager.getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Runs on the main thread while the worker may be busy; the volatile fields make these
        // flags visible to it.
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf without a start id stops the service even with intents still queued, which
        // leads to onDestroy.
        stopSelf();
      }
    }
    // The superclass queues every intent, cancels included, for onHandleIntent, which does nothing
    // with a cancel.
    return super.onStartCommand(intent, flags, startId);
  }
}
