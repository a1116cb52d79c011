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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Every
 * status change is also stored in shared preferences, so the static helpers can read it without a
 * service instance.
 */
public class Radio263445_PlaylistManager extends IntentService {
  private static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.action.LOAD";
  private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Static, so it outlives this service instance and is shared by getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * These are volatile because onStartCommand and onDestroy write them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio263445_PlaylistManager()
  {
    super("Radio263445_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Radio263445_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist. The 24-hour default in
    // onHandleIntent applies only when this extra is absent.
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the load is cancelled or
   * fails. A cancel leaves the status unchanged; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.loader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age of the saved file. Read at 4,000 after a save at 1,000 gives 3,000 ms, which is
          // rejected when max age is 2,000. A negative age is rejected too.
          long l2 = l1 - this.loader.timestamp;
          // a positive max age rejects playlists saved too long ago (or in the future)
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The status is already FRESH when AudioService is notified.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    // This must use the same file name and mode 0 (MODE_PRIVATE) as saveStatus.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // The stored string must be a PlaylistStatus constant name, or valueOf throws
      // IllegalArgumentException.
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.";
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty filename goes straight to ERROR_SAVING. So does an
    // IOException from save.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(paramString, null);
  }

  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so a readStatus right after sees the new value.
        localEditor.commit();
      }
    }
  }

  /**
   * The STATUS extra reads this.status, so callers must set the status first. A null filename or
   * id leaves that extra out.
   */
  private void sendErrorBroadcast(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }

  private void sendSavedBroadcast(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }

  /**
   * Each change goes to both the field, used by broadcasts, and preferences, used by readStatus.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
    // A loader is not cancelled while the status is SAVING. Otherwise only a running or pending
    // loader is flagged.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str1 = paramIntent.getAction();
    if ("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.action.LOAD".equals(str1))
    {
      // Set before validation so isLoadingOrExpanding reports true as soon as the job starts.
      setStatus(PlaylistStatus.LOADING);
      String str2 = paramIntent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
      // 24 * 60 * 60,000 = 86,400,000 ms (24 hours), used only when the extra is missing.
      long l = paramIntent.getLongExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * (60L * 60000L));
      if ((str2 == null) || ("".equals(str2)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(str2, null);
        return;
      }
      Playlist localPlaylist1 = loadPlaylist(str2, l);
      // Checked after the load returns, so a cancel wins even when a playlist was read.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(str2, null);
        return;
      }
      if (localPlaylist1 == null)
      {
        Intent localIntent5 = new Intent();
        localIntent5.setAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent5.addCategory("android.intent.category.DEFAULT");
        localIntent5.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
        localIntent5.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", str2);
        this.broadcaster.sendBroadcast(localIntent5);
        return;
      }
      Intent localIntent4 = new Intent();
      localIntent4.setAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntent4.addCategory("android.intent.category.DEFAULT");
      // Set before broadcasting so receivers calling getCurrentPlaylist get the new playlist.
      currentPlaylist = localPlaylist1;
      localIntent4.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", str2);
      localIntent4.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
      this.broadcaster.sendBroadcast(localIntent4);
      return;
    }
    if ("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist2 = currentPlaylist;
      if (localPlaylist2 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      String str3 = localPlaylist2.id;
      int i2 = 0;
      // Missing ids default to 0, and getStringArray throws Resources.NotFoundException for 0, so
      // all four ids must be supplied.
      int i = paramIntent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int i1 = paramIntent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str4 = paramIntent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
      // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        i2 = 1;
      }
      Playlist localPlaylist4 = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, localPlaylist2.id);
        return;
      }
      else if (localPlaylist2 != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.expander = new Playlist.PlaylistBuilder(localPlaylist2.id, localPlaylist2.name);
          if (this.expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(i1);
            this.expander.description = localPlaylist2.description;
            this.expander.link = localPlaylist2.link;
            this.expander.author = localPlaylist2.author;
            this.expander.imageUrl = localPlaylist2.imageUrl;
            localPlaylist4 = this.expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, str3);
        return;
      }
      if (localPlaylist4 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, str3);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(localPlaylist4);
      if (localPlaylist4 != null)
      {
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = localPlaylist4;
        localIntent2.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
        this.broadcaster.sendBroadcast(localIntent2);
      }
      if (i2 != 0) {
        // Runs after EXPANDED is broadcast, so the status moves on to SAVING, then SAVED or
        // ERROR_SAVING.
        savePlaylist(localPlaylist4, str4);
      }
      return;
    }
    if ("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      String str5 = paramIntent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
      // With no current playlist, or a null or empty filename, this ends in ERROR_SAVING.
      savePlaylist(currentPlaylist, str5);
    }
    // the cancel action is handled in onStartCommand
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here on the main thread because onHandleIntent would only see it after the
    // running job ends. cancelled is never cleared, so any later LOAD or EXPAND on this instance
    // reports cancellation. The intent is still queued, but it matches no action in
    // onHandleIntent.
    if (paramIntent != null)
    {
        String action = paramIntent.getAction();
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
