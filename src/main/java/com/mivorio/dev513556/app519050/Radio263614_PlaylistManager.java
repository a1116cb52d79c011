/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its worker thread, and
 * reports each outcome through local broadcasts. The current playlist is kept in a static field
 * that other classes can read. Every step sets a PlaylistStatus, which is also written to
 * SharedPreferences so the static helpers can read progress from any context. A load puts the
 * playlist in sharedPlaylist. An expand reads it, rebuilds it with tracks from four string-array
 * resources and replaces it. A save writes it to a file, so expand and save depend on an earlier
 * load or setSharedPlaylist call. Cancellation arrives through onStartCommand on the main thread
 * and flags the loader or builder that is in use.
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

public class Radio263614_PlaylistManager extends IntentService
{
  private static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Radio263614.PlaylistManager.action.SAVE";
  private static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Radio263614.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Radio263614.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Radio263614.PlaylistManager.action.CANCEL";
  protected static final String PARAM_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
  protected static final String PARAM_MAX_AGE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
  protected static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  protected static final String PARAM_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
  protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Radio263614.PlaylistManager.broadcast.PLAYLIST_LOADED";
  protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Radio263614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  protected static final String PARAM_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
  protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Radio263614.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  protected static final String PARAM_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
  protected static final String PARAM_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
  protected static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Radio263614.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Equals 24 hours (24 × 60 × 60 × 1000). It is the default maximum age when a load intent
   * carries no PARAM_MAX_AGE extra.
   */
  private static final int STALE_PLAYLIST_AGE_MILLISECS = 86400000;
  private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Radio263614.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  private static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Radio263614.PlaylistManager.broadcast.ERROR";
  protected static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Static, so the playlist outlives each service instance and is visible to getSharedPlaylist
   * callers; broadcasts carry only its id.
   */
  private static Playlist sharedPlaylist;

  public Radio263614_PlaylistManager()
  {
    super("Radio263614_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so the stored playlist is
   * accepted however old it is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(Radio263614_PlaylistManager.ACTION_LOAD, null, context, com.mivorio.dev513556.app519050.Radio263614_PlaylistManager.class);
    intent.putExtra(com.mivorio.dev513556.app519050.Radio263614_PlaylistManager.PARAM_FILENAME, filename);
    intent.putExtra(com.mivorio.dev513556.app519050.Radio263614_PlaylistManager.PARAM_MAX_AGE, 0L);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(PARAM_FILENAME);
        long maxAge = intent.getLongExtra(PARAM_MAX_AGE, STALE_PLAYLIST_AGE_MILLISECS);
        if ((filename != null) && (!"".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Any one of the three flags counts as cancellation, and then the playlist is discarded
          // even if it loaded.
          if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory("android.intent.category.DEFAULT");
              // The playlist is stored before the broadcast is sent, so a receiver that calls
              // getSharedPlaylist finds it.
              sharedPlaylist = playlist;
              broadcast.putExtra(PARAM_FILENAME, filename);
              broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory("android.intent.category.DEFAULT");
            // This carries whatever status loadPlaylist left, such as NOT_FOUND or STALE.
            broadcast.putExtra(PARAM_STATUS, this.status.name());
            broadcast.putExtra(PARAM_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          // Reached when the filename is null or empty; no load is tried.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist loaded = sharedPlaylist;
        String playlistId;
        Playlist expanded;
        if (loaded != null) {
          playlistId = loaded.id;
        
          // A missing extra gives 0, and getStringArray cannot resolve 0, so callers must supply
          // all four ids.
          int filesRef = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
          int titlesRef = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
          int descriptionsRef = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
          int trackTypesRef = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
          
          String filename = intent.getStringExtra(PARAM_FILENAME);
          // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING
          // after a successful expand.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));
          
          expanded = null;
          // A cancel that arrived before this intent was handled stops the work here, before any
          // resources are read.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loaded.id);
            return;
          } else if (loaded != null) {
            Resources res = getResources();
            if (res != null) {
              this.playlistExpander = new Playlist.PlaylistBuilder(loaded.id, loaded.name);
              if (this.playlistExpander != null) {
                String[] files = res.getStringArray(filesRef);
                String[] titles = res.getStringArray(titlesRef);
                String[] descriptions = res.getStringArray(descriptionsRef);
                String[] trackTypes = res.getStringArray(trackTypesRef);
                
                // The builder gets the loaded id and name, and these lines copy the other
                // metadata, so only the tracks differ from the loaded playlist.
                Playlist.PlaylistBuilder expander = this.playlistExpander;
                expander.description = loaded.description;
                expander.author = loaded.author;
                expander.link = loaded.link;
                expander.imageUrl = loaded.imageUrl;
                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // The builder can be cancelled from the main thread while addTracks or build runs, so
          // this is checked again after building.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast goes out and before sharedPlaylist is
            // replaced.
            AudioService.onPlaylistExpanded(expanded);
          
            if (expanded != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory("android.intent.category.DEFAULT");
              sharedPlaylist = expanded;
              broadcast.putExtra(PARAM_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(broadcast);                
            }
            // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING
            // and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // An expand with no earlier load or setSharedPlaylist ends here.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          playlistId = null;
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // This may be null if nothing was loaded, and savePlaylist turns that into ERROR_SAVING.
        Playlist toSave = sharedPlaylist;
        String filename = intent.getStringExtra(PARAM_FILENAME);
        savePlaylist(toSave, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // All broadcasts go through this manager, so it must be set before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs when the intent is delivered, before it is queued behind the intent
      // already being handled, so this can stop that work. The CANCEL intent still reaches
      // onHandleIntent later, where it does nothing.
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.playlistLoader != null) {
          // The loader is cancelled by setting its state directly, and the builder through its
          // cancel method.
          this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null) {
          this.playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is left running so the file write is not cut short; the expander is
    // cancelled in every case.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.playlistLoader != null) && 
      (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && 
      (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }

  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    // A new loader for each load is stored in the field so that onStartCommand and onDestroy can
    // cancel it.
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null) {
      try {
        // The time is taken before the load, so the age is measured from when loading began.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        // A cancelled load returns null without changing the status, which stays LOADING until
        // onHandleIntent sets CANCELLED_LOADING.
        if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasFailed()))
        {
          if (this.playlistLoader.hasFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // For example, with maxAge 86400000 and a timestamp 25 hours ago, loadedAge is 90000000,
        // which is more than maxAge, so the status becomes STALE. A timestamp in the future gives
        // a negative age and is also stale.
        long loadedAge = now - this.playlistLoader.timestamp;
        if ((maxAge > 0L) && 
          ((loadedAge < 0L) || (loadedAge > maxAge))) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.playlistLoader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the load's loader in the shared field, which is why onDestroy checks for
      // SAVING before cancelling it.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader != null) {
        try {
          this.playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  private void broadcastSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra(PARAM_FILENAME, filename);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory("android.intent.category.DEFAULT");
    // The status name tells receivers which phase failed, for example CANCELLED_EXPANDING or
    // ERROR_SAVING.
    broadcast.putExtra(PARAM_STATUS, this.status.name());
    if (filename != null) {
      broadcast.putExtra(PARAM_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(PARAM_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Updates both the in-memory field used by broadcasts and the stored copy read by readStatus.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatusPreference(PREF_STATUS, status);
  }

  private void saveStatusPreference(String name, PlaylistStatus status)
  {
    SharedPreferences sessionPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sessionPrefs != null) {
      SharedPreferences.Editor prefsEditor = sessionPrefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(name, status.name());
        // commit writes synchronously on this worker thread, so a readStatus call right after this
        // sees the new value.
        prefsEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored. Otherwise it converts the stored name with
   * valueOf, which expects a name written by saveStatusPreference.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sessionPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((sessionPrefs != null) && (sessionPrefs.contains(PREF_STATUS))) {
      String statusString = sessionPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }

  /**
   * These helpers read the stored status, which remains after the service stops, so they report
   * the last status set.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Matches the start of the ACTION_ and BROADCAST_ names but not the PARAM_ extra keys, which use
   * a different prefix.
   */
  public static String getPrefix() {
    return "com.mivorio.dev513556.app519050.Radio263614.PlaylistManager.";
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  /**
   * Lets other code supply the playlist that a later expand or save will use, without a load.
   */
  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }
}
