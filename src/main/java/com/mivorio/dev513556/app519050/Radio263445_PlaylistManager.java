/*
 * A background IntentService that loads a playlist from a file, adds tracks to the current
 * playlist from string-array resources, and saves it back. Intents are handled one at a time on
 * the worker thread. Each step records its progress through setStatus into SharedPreferences under
 * the key "STATUS", which the static helpers read. Outcomes are reported as local broadcasts
 * carrying filename, status or playlist id extras. The static currentPlaylist is filled by a
 * successful LOAD or EXPAND or by setCurrentPlaylist, and is the input that EXPAND and SAVE need.
 * A CANCEL intent is caught in onStartCommand on the main thread, so it can flag work already
 * running.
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

public class Radio263445_PlaylistManager extends IntentService {
  /**
   * These strings equal the literals that onHandleIntent compares against, so a change here must
   * be made there too.
   */
  private static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.action.LOAD";
  private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Static, so it outlives any single service instance; a later EXPAND or SAVE intent reads what
   * an earlier LOAD left here.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing here resets it, so once set, later LOAD and EXPAND intents on this instance end as
   * cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Replaced on each load, expand or save and read by onStartCommand and onDestroy to stop work in
   * progress.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio263445_PlaylistManager()
  {
    super("Radio263445_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, since that check needs a
   * positive value.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio263445_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the load is cancelled or
   * fails. A cancel leaves the status unchanged; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // The loader goes into the field before loading, so a CANCEL arriving during load can reach
    // it.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader newLoader = this.loader;
    Playlist playlist = null;
    if (newLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Age is measured from the start of the load. Example: max age 86,400,000 and a timestamp
        // 90,000,000 ms before now give an age above the limit, so the result is STALE and null.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long ageMillis = now - this.loader.timestamp;
          // a positive max age rejects playlists saved too long ago (or in the future)
          if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent stores the playlist and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted value, so it reflects the last status any instance wrote. It returns
   * UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the stored text
   * names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    // This must use the same file name and mode as saveStatus.
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }

  /**
   * Lets other code supply the playlist that EXPAND and SAVE work on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Common prefix of the action and broadcast strings, e.g. prefix plus "broadcast.ERROR" gives
   * the error broadcast's action.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.";
  }

  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
   * broadcast, as does an IOException; only a successful save returns early.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The save loader replaces any load loader; with status SAVING, onDestroy leaves it running.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  /**
   * commit writes synchronously, so the value is stored before the next step runs.
   */
  private void saveStatus(String keyName, PlaylistStatus statusValue)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(keyName, statusValue.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers read the cause from the status extra set just before; the filename and id extras are
   * present only when non-null.
   */
  private void sendErrorBroadcast(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }

  private void sendSavedBroadcast(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * Every status change goes through here, keeping the in-memory field and the stored value equal.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These helpers read the stored status, so they need no running service instance.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = readStatus(context);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = readStatus(context);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast uses this, so nothing can be sent before onCreate.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A load is cancelled by setting its state directly, but not while saving, so a save in
    // progress is not marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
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
    // Unknown actions fall through all branches and do nothing.
    if ("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.action.LOAD".equals(action))
    {
      // Set before the filename check so isLoadingOrExpanding is true from the start.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
      // Without the extra the limit is 24 hours = 86,400,000 ms; createLoadIntent passes 0
      // instead.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * (60L * 60000L));
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
      // Any of three cancel signals ends the load as CANCELLED_LOADING, including an expander left
      // from an earlier EXPAND on this instance.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }
      // Null covers stale, not found and failed loads; the status extra tells them apart.
      if (loadedPlaylist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(notLoadedIntent);
        return;
      }
      Intent loadedIntent = new Intent();
      loadedIntent.setAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_LOADED");
      loadedIntent.addCategory("android.intent.category.DEFAULT");
      // Stored before the broadcast so receivers calling getCurrentPlaylist see the new playlist.
      currentPlaylist = loadedPlaylist;
      loadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
      loadedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
      this.broadcaster.sendBroadcast(loadedIntent);
      return;
    }
    if ("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      String playlistId = playlist.id;
      int saveAfterExpanding = 0;
      // A missing resource id extra stays 0, which getStringArray rejects with
      // Resources.NotFoundException, and nothing here catches it.
      int filesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
      // A null filename passes this test: "".equals(null) is false, so with the flag set the save
      // runs and savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = 1;
      }
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlist.id);
        return;
      }
      else if (playlist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The builder takes id and name from the current playlist, copies the remaining
          // metadata, and adds tracks from the four arrays.
          this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
          if (this.expander != null)
          {
            String[] trackFilenames = resources.getStringArray(filesResId);
            String[] trackTitles = resources.getStringArray(titlesResId);
            String[] trackDescriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.description = playlist.description;
            this.expander.link = playlist.link;
            this.expander.author = playlist.author;
            this.expander.imageUrl = playlist.imageUrl;
            expandedPlaylist = this.expander.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
          }
        }
      }
      // A CANCEL can reach the expander while addTracks or build runs, so the result is discarded
      // if it was flagged.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(expandedPlaylist);
      if (expandedPlaylist != null)
      {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = expandedPlaylist;
        expandedIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.broadcaster.sendBroadcast(expandedIntent);
      }
      // Status then moves from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
      if (saveAfterExpanding != 0) {
        savePlaylist(expandedPlaylist, filename);
      }
      return;
    }
    if ("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
      // A null currentPlaylist, e.g. before any LOAD or EXPAND, ends in ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);
    }
    // the cancel action is handled in onStartCommand
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a CANCEL can flag the loader
    // and expander while the worker is still busy. The intent still goes to super, and
    // onHandleIntent has no branch for it.
    if (intent != null)
    {
        String action = intent.getAction();
        if ("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.action.CANCEL".equals(action)) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }

      stopSelf();
    }}
    return super.onStartCommand(intent, flags, startId);
  }
}
