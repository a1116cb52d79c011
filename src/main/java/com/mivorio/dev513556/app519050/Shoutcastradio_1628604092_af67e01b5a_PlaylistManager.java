/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread. It records each status change both in memory and in SharedPreferences, and reports each
 * outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader and keeps it
 * in the static currentPlaylist only if its timestamp is within the allowed age. Expand builds a
 * new playlist from string-array resources on top of currentPlaylist, and save writes
 * currentPlaylist. Both therefore need an earlier successful load, expand or setCurrentPlaylist
 * call. Cancel requests are acted on in onStartCommand on the main thread, and static helpers let
 * other components read the stored status.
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
 * IntentService that loads, expands and saves playlists in the background
 * and broadcasts the results back to the caller.
 */
public class Shoutcastradio_1628604092_af67e01b5a_PlaylistManager extends IntentService {

  /**
   * Actions and broadcasts share the class-specific prefix, while extras use the shorter
   * EXTRA_PREFIX, so callers must use these constants rather than rebuild the strings.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.extra.";
  private static final String BROADCAST_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.broadcast.";
  private static final String SHARED_PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager";
  /**
   * Key under which updateStatus stores the latest status name and from which getStatus reads it
   * back.
   */
  private static final String SHARED_PREFS_STATUS = "STATUS";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  /**
   * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
   * onHandleIntent replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * The in-memory copy is what error and not-loaded broadcasts put into EXTRA_STATUS, so the
   * status must be updated before those broadcasts are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives each intent and each service instance within the process;
   * load, expand, save and the package-level getter and setter all share it.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by a cancel request, and nothing in this class clears it, so for the rest of this
   * instance's life loads report CANCELLED_LOADING and expands stop early.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Shoutcastradio_1628604092_af67e01b5a_PlaylistManager() {
    super("Shoutcastradio_1628604092_af67e01b5a_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained before any intent is handled, because every reporting method sends through it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // While a save is running its loader is left alone; the expander is cancelled in either case.
    final boolean allowCancelling = PlaylistStatus.SAVING != status;

    if (allowCancelling && null != playlistLoader && (playlistLoader.isRunning() || playlistLoader.isPending())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (null != intent) {
      final String action = intent.getAction();

      // The worker thread handles one intent at a time, so cancellation sets the flags here
      // directly. The intent still goes to the superclass and later reaches onHandleIntent, where
      // it does nothing.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (null != playlistLoader) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != playlistExpander) {
          playlistExpander.cancel();
        }

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The IntentService calls this method from a worker thread when a bg task is initiated by calling startService
   *
   * @param intent is the Intent that initiated the bg task
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (null != intent) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means 86400000 ms, which is 24 hours. createLoadIntent passes 0, and
        // loadPlaylist treats that as no age limit.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        Playlist loadedPlaylist = null;

        // An empty or null name is reported as ERROR_LOADING; a null filename is simply left out
        // of the broadcast.
        if (null == filename || "".equals(filename)) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

          // Cancellation is checked after the load returns, so a cancel that arrives mid-load
          // overrides a successful result, and so does an expander cancelled earlier.
          if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (null != loadedPlaylist) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only on success; the FRESH status was already set inside
            // loadPlaylist.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          } else {
            // Carries whatever status loadPlaylist left, for example STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        // A local copy keeps the playlist being expanded fixed even if setCurrentPlaylist runs
        // meanwhile.
        final Playlist loadedPlaylist = currentPlaylist;
        String playlistId = null;

        if (null == loadedPlaylist) {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          playlistId = loadedPlaylist.id;
          // Each of the four ids goes straight into getStringArray, so callers must supply all of
          // them.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save happens only when the flag is true and the name is not empty; a null filename
          // passes this test and is then rejected by savePlaylist as ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;

          // The return skips the result checks below, so only this error broadcast is sent.
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          } else {
            final Resources r = getResources();

            if (null != r) {
              playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);

              if (null != playlistExpander) {
                final String[] files = r.getStringArray(filesResId);
                final String[] titles = r.getStringArray(titlesResId);
                final String[] descriptions = r.getStringArray(descriptionsResId);
                final String[] trackTypes = r.getStringArray(trackTypesResId);

                // Id, name, author, image, description and link carry over from the loaded
                // playlist; the tracks come only from the four resource arrays.
                final Playlist.PlaylistBuilder expander = playlistExpander;
                expander.author = loadedPlaylist.author;
                expander.imageUrl = loadedPlaylist.imageUrl;
                expander.description = loadedPlaylist.description;
                expander.link = loadedPlaylist.link;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel from onStartCommand or onDestroy during addTracks or build overrides any
          // result.
          if (null != playlistExpander && playlistExpander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (null != expandedPlaylist) {
            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast is sent and before currentPlaylist is
            // replaced.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);

            // The save runs after the expanded broadcast, so the stored EXPANDED status is soon
            // replaced by SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds at this moment; savePlaylist checks for null and
        // sets SAVING again.
        updateStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation handled in onStartCommand because this method can't
        // receive cancellation events while it is processing a previous intent
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (null == playlist || null == filename || "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      updateStatus(PlaylistStatus.SAVING);
      // Replacing the shared loader makes this save loader the one that onDestroy spares and
      // ACTION_CANCEL marks as CANCELLED.
      playlistLoader = new Playlist.PlaylistLoader(playlist);

      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          updateStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
          e.printStackTrace();
          updateStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist loadedPlaylist = null;
    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null) {
      try {
        // The time is taken before reading, so age is measured from when the request started.
        final long currentTimeMillisecs = System.currentTimeMillis();
        playlistLoader.load(this, filename);

        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // Example: timestamp 1000 and now 5000 give an age of 4000 ms, which is fresh under the
          // 86400000 default. A negative age, from a timestamp in the future, counts as STALE
          // unless maxAgeMillisecs is 0 or less.
          final long playlistAgeInMillisecs = currentTimeMillisecs - playlistLoader.timestamp;

          if (maxAgeMillisecs <= 0 || (playlistAgeInMillisecs >= 0 && playlistAgeInMillisecs <= maxAgeMillisecs)) {
            loadedPlaylist = playlistLoader.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
          } else {
            updateStatus(PlaylistStatus.STALE);
          }
        } else if (playlistLoader.hasFailed()) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loadedPlaylist;
  }

  /**
   * commit writes synchronously, so a getStatus call from another component sees the new value as
   * soon as this returns.
   */
  private void updateStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(SHARED_PREFS_STATUS, newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status name is read when the broadcast is sent, so every caller updates the status first.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (null != filename) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistId) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, final PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

    if (null != prefs) {
      SharedPreferences.Editor prefsEditor = prefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString(key, value.name());
        prefsEditor.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Gets the common prefix of this service's action and broadcast names.
   * @return the prefix
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has ever been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

    if (null != prefs && prefs.contains(SHARED_PREFS_STATUS)) {
      foundStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return foundStatus;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    // isLoading also counts EXPANDING, and isSaving below does too, so during an expand all three
    // helpers return true.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(final Context context, final String playlistFilename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    // A max age of 0 turns off the age check in loadPlaylist, so any readable file is accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

}
