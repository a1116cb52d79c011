/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: load reads a saved
 * playlist through a PlaylistLoader and checks its age, expand builds a new playlist from resource
 * string arrays on top of the shared one, and save writes the shared playlist to a file. Every
 * status change goes through setStatus, which keeps it in a volatile field and also persists it in
 * private SharedPreferences so the static helpers can query it from any context. The static
 * sharedPlaylist carries the result of a load or expand to later expand and save requests. Cancel
 * is intercepted in onStartCommand, which flags the running loader or expander and stops the
 * service.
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

public class Radio251629_PlaylistManager extends IntentService
{
  /**
   * Name of the private preferences file; the status is stored in it under the STATUS key as the
   * enum constant's name.
   */
  private static final String PLAYLIST_MANAGER_PREFS_KEY = "com.mivorio.dev513556.app519050.Radio251629.PlaylistManager";
  private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

  private static final String ACTIONS_PREFIX = "com.mivorio.dev513556.app519050.Radio251629.PlaylistManager.";
  private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
  private static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * Extras use their own prefix, separate from the action prefix, so senders and receivers must
   * use these constants rather than building the keys by hand.
   */
  private static final String EXTRAS_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.";
  private static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";

  /**
   * Static, so it outlives a single intent and a single service instance within the process; load
   * and expand write it, while expand and save read it.
   */
  private static Playlist sharedPlaylist = null;
  /**
   * Written on the worker thread and read from onDestroy and from the broadcast helpers, hence
   * volatile; updated only through setStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistBuilder expander = null;
  private LocalBroadcastManager broadcastManager = null;
  /**
   * Set by onStartCommand and checked by the worker thread inside onHandleIntent.
   */
  private volatile boolean cancelled = false;

  public static String getActionPrefix()
  {
    return "com.mivorio.dev513556.app519050.Radio251629.PlaylistManager.";
  }

  public Radio251629_PlaylistManager()
  {
    super(Radio251629_PlaylistManager.class.getSimpleName());
  }

  /**
   * Reads the persisted status rather than the instance field, so it works when no service is
   * running; it returns UNKNOWN when nothing was ever stored.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(PLAYLIST_MANAGER_STATUS_KEY))
      {
        String status = prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        retval = PlaylistStatus.valueOf(status);
      }
    }
    return retval;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Without the max-age extra, onHandleIntent would apply its one-day default, so this builder
   * always sets it explicitly.
   */
  static Intent buildLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio251629_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
    return loadIntent;
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper depends on this being set, which holds because onCreate runs before
    // any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // During a save the loader field holds the saving loader, so only a loader used for loading is
    // marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending()))
    {
      // The loader hasn't finished its job. Tell it to cancel.
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      // The expander hasn't finished its job. Tell it to cancel.
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    Playlist playlist = null;

    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms is 24 hours, used when the caller supplied no max age.
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          playlist = loadPlaylist(filename, maxAgeMilliseconds);
          // A cancel from onStartCommand or onDestroy can arrive while loadPlaylist runs; any of
          // the three flags turns the outcome into CANCELLED_LOADING.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
          {
            if (playlist != null)
            {
              // Successfully loaded the playlist. Publish a broadcast so anyone who knows to listen
              // may get it. Also save it in the shared playlist instance.
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast is sent, so receivers that
                // call getSharedPlaylist see the new playlist.
                sharedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else
            {
              // No playlist was loaded. Publish a broadcast with the current status.
              Intent broadcastIntent = new Intent();
              // At this point loadPlaylist has left the status as STALE, NOT_FOUND or
              // ERROR_LOADING, and receivers get that value in EXTRA_STATUS.
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // The loading of the playlist was cancelled. Broadcast the cancel.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy keeps the whole expand working on one instance even if the static field is
        // reassigned meanwhile.
        Playlist currentPlaylist = sharedPlaylist;
        String playlistId = null;
        if (currentPlaylist != null)
        {
          playlistId = currentPlaylist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving happens only when the extra is true and the filename is not empty; a null
          // filename passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }
          else if (currentPlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The new builder copies the id, name and metadata of the current playlist, so the
              // expanded playlist keeps its identity and only its tracks change.
              expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
              if (expander != null)
              {
                // The four arrays are read from the resource ids sent with the intent and handed
                // to addTracks together.
                String[] filenames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.description = currentPlaylist.description;
                expander.imageUrl = currentPlaylist.imageUrl;
                expander.author = currentPlaylist.author;
                expander.link = currentPlaylist.link;
                playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked after build, so a cancel that arrives during addTracks yields
          // CANCELLED_EXPANDING even if a playlist was produced.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the new playlist before the broadcast goes out.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              sharedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs within the same handler call, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            // We don't have a playlist so the expanding went south.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // We don't have a playlist so we cannot expand it.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // If the shared playlist is null or the filename is missing, savePlaylist moves the status
        // on to ERROR_SAVING and broadcasts it.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Returns a playlist only when the status becomes FRESH; in every other case it returns null and
   * leaves the reason in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // The time is taken before the load, so the load's own duration doesn't count toward the
        // playlist's age.
        long currentMillis = System.currentTimeMillis();
        loader.load(this, filename);
        // If open left the loader cancelled, the status stays LOADING, and if it failed, it
        // becomes ERROR_LOADING; null is returned.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // Check whether the saved playlist is stale.
          long elapsedMilliseconds = currentMillis - loader.timestamp;
          // Example: with a timestamp of 1000, a current time of 90000000 and a max age of
          // 86400000, the elapsed time is 89999000, which is over the limit, so the result is
          // STALE. A timestamp in the future gives a negative elapsed time and is also STALE
          // unless the max age is 0 or less.
          if (maxAgeMilliseconds <= 0 || (elapsedMilliseconds >= 0 && elapsedMilliseconds <= maxAgeMilliseconds))
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        // This is caught before IOException because it is a subclass and needs its own NOT_FOUND
        // status.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Always carries the current status; the filename and playlist id are added only when the caller
   * has them.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Every path that doesn't end in a successful save falls through to the single ERROR_SAVING
   * report at the bottom.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the loader field, so onDestroy sees the saving loader and, because the
      // status is SAVING, does not cancel it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit blocks until the value is written; that is acceptable here because setStatus is called
   * only from the worker-thread handlers.
   */
  private void persistStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus(PLAYLIST_MANAGER_STATUS_KEY, status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * This runs on the main thread before the intent is queued, so a cancel reaches a load or expand
   * already running on the worker thread; the cancel intent is still passed on to super.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
