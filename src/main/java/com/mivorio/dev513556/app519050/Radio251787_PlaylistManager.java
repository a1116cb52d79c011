/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the volatile field and in private SharedPreferences under "STATUS", so other components can
 * query progress through the static helpers without holding a reference to the service. The static
 * loadedPlaylist links the actions: LOAD and EXPAND replace it, and EXPAND and SAVE read it.
 * CANCEL is handled in onStartCommand on the main thread, which flags the running loader or
 * builder while the worker thread is still busy.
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

public class Radio251787_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance of the service: LOAD and EXPAND success and setLoadedPlaylist write
   * it, while EXPAND uses it as its source and SAVE writes it to disk.
   */
  private static Playlist loadedPlaylist;
  /**
   * The task fields and the cancelled flag are volatile because onStartCommand and onDestroy touch
   * them on the main thread while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistBuilder expandTask;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the persisted status, and broadcasts read it, so setStatus must run before the
   * matching broadcast is sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio251787_PlaylistManager()
  {
    super("Radio251787_PlaylistManager");
  }
  
  /**
   * Passes a maximum age of 0, so loadPlaylist skips the staleness check; without this extra,
   * onHandleIntent would apply its 86400000 ms (24 h) default.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.action.LOAD", null, context, Radio251787_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the playlist is stale, missing, unreadable, or when the loader failed or was
   * cancelled. A failure without an exception sets ERROR_LOADING; a cancel leaves LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loadTask = new Playlist.PlaylistLoader();
    if (this.loadTask == null) {
      return null;
    }
    try
    {
      // The current time is read before the load starts. With a maximum age of 86400000 ms, a
      // timestamp taken 1000 ms earlier is accepted, while one taken 90000000 ms earlier gives age
      // > max and the result is STALE.
      long now = System.currentTimeMillis();
      this.loadTask.load(this, fileName);
      if ((!this.loadTask.isCancelled()) && (!this.loadTask.hasFailed()))
      {
        long age = now - this.loadTask.timestamp;
        // A positive maximum age rejects saved playlists that are too old or dated in the future.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.loadTask.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the new playlist before onHandleIntent sends the
        // PLAYLIST_LOADED broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
      else if (this.loadTask.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
    }
    catch (FileNotFoundException notFound)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return null;
    }
  }
  
  /**
   * Reads the persisted status, so the answer reflects the last setStatus of any instance and is
   * UNKNOWN when nothing has been stored yet. Enum valueOf throws IllegalArgumentException if the
   * stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
   * broadcast. An IOException also falls through to that path after printing its trace. Success
   * ends in SAVED and a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loadTask = new Playlist.PlaylistLoader(playlist);
      if (this.loadTask == null) {
        return;
      }
      try
      {
        this.loadTask.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(fileName, null);
  }
  
  /**
   * Carries the current status name, so a receiver can tell which operation failed; the file name
   * and playlist id are added only when non-null.
   */
  private void sendErrorBroadcast(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void sendSavedBroadcast(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * commit writes synchronously on the calling thread, so a readStatus that follows already sees
   * the new value.
   */
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Keeps the in-memory field and the persisted value in step; every status change in this class
   * goes through here.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  /**
   * These checks read the persisted status, so they work from any ContextWrapper even while the
   * service is not running.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method relies on this manager, so no intent may be handled before onCreate
    // has run.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader doing a save is left alone; only a pending or running load is marked cancelled, and
    // only then is a pending or running expand cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loadTask != null) && ((this.loadTask.isPending()) || (this.loadTask.isRunning()))) {
      this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expandTask != null) && ((this.expandTask.isPending()) || (this.expandTask.isRunning()))) {
      this.expandTask.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
      // The 86400000 ms default applies only when the extra is absent; createLoadIntent always
      // passes 0.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation wins even when a playlist was returned: the playlist is dropped,
      // loadedPlaylist is left unchanged, and CANCELLED_LOADING is broadcast instead.
      if ((this.cancelled) || ((this.loadTask != null) && (this.loadTask.isCancelled())) || ((this.expandTask != null) && (this.expandTask.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // The static field is updated before the broadcast, so receivers that call
          // getLoadedPlaylist see the new playlist.
          loadedPlaylist = playlist;
          loadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
      notLoadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = loadedPlaylist;
      if (source != null)
      {
        String playlistId = source.id;
        // Each of the four extras must name a string-array resource. A missing extra gives 0, and
        // getStringArray throws Resources.NotFoundException for that id.
        int filesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
        // A null file name passes the empty-string test, so with the flag set the later
        // savePlaylist call ends in ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expanded = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, source.id);
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The builder takes id and name from the source; author, image URL, description and
            // link are copied just below, and the tracks come from the four parallel arrays.
            this.expandTask = new Playlist.PlaylistBuilder(source.id, source.name);
            if (this.expandTask != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder builder = this.expandTask;
              builder.author = source.author;
              builder.imageUrl = source.imageUrl;
              builder.description = source.description;
              builder.link = source.link;
              expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that arrives while the build runs is checked only afterwards, so a finished
        // result is still discarded as CANCELLED_EXPANDING.
        if ((this.expandTask != null) && (this.expandTask.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          // Order on success: status EXPANDED, AudioService notified, loadedPlaylist replaced,
          // PLAYLIST_EXPANDED broadcast, then an optional save that moves the status on to SAVED
          // or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            loadedPlaylist = expanded;
            expandedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            savePlaylist(expanded, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }
        return;
      }
      // Reached when no playlist has been loaded, so the error broadcast carries neither a file
      // name nor an id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      sendErrorBroadcast(null, null);
      return;
    }
    if ("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever loadedPlaylist currently holds, which may be the result of the last LOAD or
      // the last EXPAND.
      savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand.
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so CANCEL can reach work already
    // running on the worker thread. The cancelled flag is never cleared here, so any later LOAD or
    // EXPAND handled by this instance reports cancellation. The intent is still handed to super,
    // where onHandleIntent ignores it.
    if ((intent != null) && ("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loadTask != null) {
        this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expandTask != null) {
        this.expandTask.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
