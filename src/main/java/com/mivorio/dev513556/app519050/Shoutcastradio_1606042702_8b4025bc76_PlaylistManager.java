/*
 * Loads a playlist from a file, expands the current playlist into tracks read from string-array
 * resources, and saves a playlist to a file, reporting each outcome through local broadcasts. Work
 * runs one intent at a time on the IntentService worker thread in onHandleIntent. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll it through readStatus and the is* helpers. The static currentPlaylist links
 * the actions: a load or an expand sets it, and an expand or a save reads it. A CANCEL intent is
 * caught in onStartCommand before it is queued, so it can flag the loader or expander of an intent
 * that is already running.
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

public class Shoutcastradio_1606042702_8b4025bc76_PlaylistManager extends IntentService
{
  /**
   * Assigned in onCreate; every broadcast method uses it, so none of them may run before onCreate.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so it outlives a single service instance and is visible to the static accessors
   * without a Context.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
   * mark it cancelled from another thread. It holds the loading loader or, during a save, the
   * saving one.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast read
   * this field rather than the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only onStartCommand sets it, and nothing resets it, so once set it stays true for this
   * instance.
   */
  private volatile boolean cancelled;

  public Shoutcastradio_1606042702_8b4025bc76_PlaylistManager()
  {
    super("Shoutcastradio_1606042702_8b4025bc76_PlaylistManager");
  }

  /**
   * The max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
   * would instead get the one-day default (86400000 ms) in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the read was cancelled or
   * failed. A cancelled read leaves the status as the caller set it; a failed one sets
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // The time is taken before the read, so age is measured from when the load began.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
          // exceeds the maximum and the result is STALE with a null playlist.
          long age = now - this.loader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // currentPlaylist is not set here; onHandleIntent sets it only if the load was not
          // cancelled.
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status, not the field, so it works from any component; with no STATUS key
   * it returns UNKNOWN. A stored string that names no constant would make valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  /**
   * Matches the start of every action and broadcast string this class uses, so receivers can
   * filter by it.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.";
  }

  /**
   * Lets other code replace the shared playlist that EXPAND and SAVE operate on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name skips the write and goes straight to
   * ERROR_SAVING. An IOException does the same after printing the trace. Only a completed write
   * broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Reusing the loader field makes onDestroy see SAVING and leave this write uncancelled.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Status is set before the matching broadcast is sent, so a receiver that calls readStatus sees
   * the new value.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    putStatus("STATUS", playlistStatus);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously; this is acceptable because setStatus is only called from
        // the worker thread in this class.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell the causes apart; callers set the status
   * first. The file name and playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as busy in both this check and isSavingOrExpanding.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is pending or running is not cancelled while the status is SAVING, so a write
    // in progress is not interrupted; a running expander is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the file name is checked, so even an empty name briefly
        // reports LOADING before ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
        // Without the extra, files older than one day count as stale; createLoadIntent sends 0
        // instead.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // Any one of three signals counts as cancellation: the service flag, the loader, or an
          // expander cancelled earlier. The loaded result is then discarded and CANCELLED_LOADING
          // is broadcast.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            Playlist playlist = loadedPlaylist;
            // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null)
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              notLoadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName);
              this.broadcaster.sendBroadcast(notLoadedIntent);
            }
            else if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // The shared playlist changes only on a successful, uncancelled load.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcaster.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
        else
        {
          // A missing or empty file name never reaches loadPlaylist.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Reads the playlist left by an earlier load, expand or setCurrentPlaylist; without one
        // the expand fails with ERROR_EXPANDING and no playlist id.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // The four resource ids name parallel string arrays; a missing extra gives id 0.
          int filesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
          // The save runs only when SAVE_AFTER_EXPANDING is true and the name is not empty. A null
          // name passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          boolean skipSave = ("".equals(fileName)) || (!intent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          // A cancel that arrived before this point stops the expand before any resources are
          // read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if ((sourcePlaylist == null) || (resources == null))
              expandedPlaylist = null;
            else
            {
              // Id and name go through the constructor; the other metadata is copied onto the
              // builder below.
              this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
              if (this.expander == null)
                expandedPlaylist = null;
              else
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.expander;
                builder.description = sourcePlaylist.description;
                builder.imageUrl = sourcePlaylist.imageUrl;
                builder.link = sourcePlaylist.link;
                builder.author = sourcePlaylist.author;
                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel on the expander takes precedence over a built result, which is then dropped.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service gets the expanded playlist, which also becomes currentPlaylist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Playlist playlist = expandedPlaylist;
            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              expandedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcaster.sendBroadcast(expandedIntent);
            }
            // Saving runs after PLAYLIST_EXPANDED is sent, so receivers get the expand broadcast
            // before PLAYLIST_SAVED or the save error.
            if (!skipSave)
              savePlaylist(expandedPlaylist, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE uses the shared playlist; if it is null, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // cancelling is handled in onStartCommand
        "com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand is called on the main thread as each intent arrives, so this reaches work
    // already running on the worker thread. super still queues the CANCEL intent, and
    // onHandleIntent then does nothing with it.
    if ((intent != null) && ("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Asks the system to stop the service; onDestroy then repeats the cancellation checks.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
