/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast that carries a
 * filename, status or playlist id. Each step records a PlaylistStatus both in the volatile field
 * and in private SharedPreferences, so the static queries can read progress from any
 * ContextWrapper without a service instance. A loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE act on whatever the last LOAD or EXPAND produced. A CANCEL intent is
 * caught in onStartCommand on the main thread, which sets a flag and cancels the active loader or
 * builder for the worker thread to see.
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

public class Shoutcastradio_1607614719_f590986c64_PlaylistManager extends IntentService
{
  /**
   * Last status set by this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
   * its name, so setStatus must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Assigned in onCreate; every broadcast goes through it, so it is null before onCreate has run.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and mark this CANCELLED
   * while the worker thread is using it.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Volatile for the same reason as the loader; it holds the builder of the running EXPAND so that
   * a cancel can reach it.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Once a CANCEL intent sets this, it stays true for this service instance, so each later LOAD or
   * EXPAND handled by that instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives a single service instance; it is replaced by a successful LOAD, a
   * successful EXPAND or setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Shoutcastradio_1607614719_f590986c64_PlaylistManager() {
    super("Shoutcastradio_1607614719_f590986c64_PlaylistManager");
  }

  /**
   * A MAX_AGE of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
   * accepted; without the extra, onHandleIntent would use 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1607614719_f590986c64_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  // Returns null if loading was cancelled or failed, or if the stored playlist is older than maxAgeMillis.
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    PlaylistStatus errorStatus = null;
    // Stored in the field rather than a local so that onStartCommand and onDestroy can cancel the
    // load while it runs.
    loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return null;
      }
    try
    {
      // The time is taken before the load, so the measured age does not include the time the load
      // itself takes.
      long now = System.currentTimeMillis();
      this.loader.load(this, filename);
      // A cancelled load returns without setting a status; onHandleIntent then sees the cancel and
      // records CANCELLED_LOADING.
      if (this.loader.isCancelled()) {
        return null;
      }
      if (this.loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age 90000000
      // exceeds the limit and the result is STALE; a timestamp later than now gives a negative age
      // and is also STALE.
      long ageMillis = now - this.loader.timestamp;
      if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // The playlist is only passed to AudioService here; the static currentPlaylist is set by
      // onHandleIntent afterwards.
      playlist = this.loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException extends IOException, so it must be caught first to report NOT_FOUND
      // instead of ERROR_LOADING.
      errorStatus = PlaylistStatus.NOT_FOUND;
      setStatus(errorStatus);
      return null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      errorStatus = PlaylistStatus.ERROR_LOADING;
      setStatus(errorStatus);
      return null;
    }
  }

  /**
   * Reads the status that putStatus stored under the same preferences name, so it works without a
   * running service; a missing key gives UNKNOWN, and stored values come from name() so valueOf
   * maps them back.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus storedStatus;
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", defaultStatus.name()));
    }
    else
    {
      storedStatus = defaultStatus;
    }
    return storedStatus;
  }

  /**
   * Every action and broadcast string in this class begins with this prefix; the extra keys do
   * not.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.";
  }

  /**
   * Replaces the playlist that later EXPAND and SAVE requests work on.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Shoutcastradio_1607614719_f590986c64_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * A null playlist, a null or empty filename or an IOException each fall through to ERROR_SAVING
   * and an error broadcast; only success returns early after the SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // The loader field now wraps the playlist being written, and onDestroy leaves it untouched
      // while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the in-memory field and the persisted value in step, so broadcasts and the static
   * queries agree.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    putStatus("STATUS", playlistStatus);
  }

  private void putStatus(String key, PlaylistStatus playlistStatus) {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously on this worker thread, so the stored status is already on
        // disk when the broadcast that follows is sent.
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the field, so callers set the error status first; a null filename
   * or id is simply left out of the intent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * This and the next two helpers test only the persisted status, so they answer even when no
   * service instance exists.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left alone; otherwise a running or pending load is marked
    // CANCELLED, which loadPlaylist sees through isCancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load,
        // including the empty-filename check.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
        // One day applies only when the extra is absent; createLoadIntent always sends 0.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // A cancel from the flag, the loader or the builder overrides whatever status loadPlaylist
        // set, so a completed but cancelled load still ends as CANCELLED_LOADING.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist == null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          // Carries STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
          broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
        else if (playlist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          // The static field is updated before the broadcast, so a receiver that calls
          // getCurrentPlaylist sees the new playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The local copy keeps this request on one playlist even if the static field is replaced
        // meanwhile.
        Playlist currentPlaylist = Shoutcastradio_1607614719_f590986c64_PlaylistManager.currentPlaylist;
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist expandedPlaylist = null;
        String playlistId = currentPlaylist.id;
        // The four resource ids default to 0 when their extras are absent.
        int filesId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
        int tracksId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding;
        // An empty filename turns off saving; otherwise the SAVE_AFTER_EXPANDING extra decides,
        // defaulting to false.
        if ("".equals(filename)) {
          saveAfterExpanding = false;
        }
        else {
          saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        // A cancel that arrived earlier stops the request before any resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        }
        else if (currentPlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null) {
            // Stored in the field so a CANCEL arriving during the build can call cancel on it.
            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
            if (this.expander != null)
            {
              // The four arrays are handed to addTracks together, each read from the resource id
              // in its extra.
              String[] files = resources.getStringArray(filesId);
              String[] tracks = resources.getStringArray(tracksId);
              String[] descriptions = resources.getStringArray(descriptionsId);
              String[] trackTypes = resources.getStringArray(trackTypesId);
              Playlist.PlaylistBuilder builder = this.expander;
              // The expanded playlist keeps the id and name given to the builder and copies these
              // metadata fields from the current playlist.
              builder.description = currentPlaylist.description;
              builder.author = currentPlaylist.author;
              builder.imageUrl = currentPlaylist.imageUrl;
              builder.link = currentPlaylist.link;
              expandedPlaylist = builder.addTracks(files, tracks, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel seen after the build wins over a built result, which is then dropped.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null)
        {
          // The order is status, AudioService, static field and broadcast, then the optional save,
          // so the status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            Shoutcastradio_1607614719_f590986c64_PlaylistManager.currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.action.SAVE".equals(action))
        {
          // Saves whatever the static field holds; savePlaylist sets SAVING again and reports
          // ERROR_SAVING when the playlist is null.
          String filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(currentPlaylist, filename);
        }
        else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.action.CANCEL".equals(action))
        {
          // Cancellation is handled in onStartCommand.
        }
      }
    }
    }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as soon as the intent arrives, so the cancel takes
    // effect while the worker thread is still busy; stopSelf then leads to onDestroy, which
    // cancels the loader and builder again.
    if ((intent != null) && ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null) this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent still reaches super and is queued, and onHandleIntent does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
}
