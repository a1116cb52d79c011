/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records its progress as a PlaylistStatus that is
 * kept in a field and also written to private SharedPreferences, so static helpers such as
 * readStatus and isLoadingOrExpanding can query it from any ContextWrapper. Results reach
 * listeners as LocalBroadcastManager broadcasts carrying filename, playlist id or status extras,
 * and successful loads and expansions replace the static currentPlaylist. EXPAND and SAVE work on
 * whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent
 * is acted on in onStartCommand, which flags the running loader or builder and stops the service.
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

public class Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
   * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
   * hence volatile; the same holds for loader, cancelled and status.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Never reset once a CANCEL sets it, so any later LOAD or EXPAND handled by this instance ends
   * as cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager()
  {
    super("Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip the age check and
   * accept a file of any age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable or stale, or when the loader is cancelled or
   * failed. A cancel leaves the caller's LOADING status in place; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisec)
  {
    Playlist result = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return null;
    try
    {
      // The time is taken before loading, so the age is measured from when the request began.
      // Example: start 10,000 ms and file timestamp 4,000 ms give an age of 6,000; with a max age
      // of 5,000 the file is STALE.
      long startMillis = System.currentTimeMillis();
      this.loader.load(this, filename);
      if (this.loader.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        return result;
      // A positive max age rejects files saved too long ago or with a timestamp in the future.
      long ageMillis = startMillis - this.loader.timestamp;
      if ((maxAgeMillisec > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillisec)))
      {
        setStatus(PlaylistStatus.STALE);
        return result;
      }
      // AudioService gets the playlist here, but onHandleIntent replaces currentPlaylist only if
      // no cancel has been flagged.
      result = this.loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(result);
    }
    catch (FileNotFoundException fnfe)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return result;
  }

  /**
   * Reads the status stored by setStatus and returns UNKNOWN when nothing is stored; a stored
   * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager", MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS"))) {
      String state = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(state);
    }
    return status;
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist plist)
  {
    currentPlaylist = plist;
  }

  /**
   * Null or empty input is reported as ERROR_SAVING with no save attempted. PLAYLIST_SAVED is sent
   * only after save returns, and an IOException falls through to the ERROR_SAVING broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }

    boolean saved = false;
    try {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      saved = true;

      broadcastPlaylistSaved(filename);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

    if (!(saved)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Every status change goes through here, so the field and the stored preference hold the same
   * value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously, so a readStatus call made right after this one sees the new
   * value.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra carries the status last set, so each caller sets the status it wants reported
   * before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING == readStatus(context);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left running; a pending or running load and the builder are
    // cancelled when the service stops, including after the stopSelf issued for a CANCEL.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((
      (this.loader.isPending()) || (this.loader.isRunning())))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((
      (this.expander.isPending()) || (this.expander.isRunning())))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored.
    if (intent == null) {
      return;
    }

    String action = intent.getAction();
    if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.action.LOAD".equals(action)) {
      // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports the
      // request at once.
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
      // Without the extra the max age is 86400000 ms; createLoadIntent always sends 0, which turns
      // the check off.
      long maxAgeMillisec = intent.getLongExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

      // The result is published only if neither this service, the loader nor the builder was
      // cancelled; otherwise CANCELLED_LOADING replaces whatever status loadPlaylist set, even
      // when a playlist was loaded.
      if ((!(this.cancelled)) && ((this.loader == null) || (!(this.loader.isCancelled()))) && ((this.expander == null) || (!(this.expander.isCancelled()))))
      {
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist;
          broadcast.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        } else {
          // The playlist is null here after NOT_FOUND, STALE or ERROR_LOADING, and the STATUS
          // extra tells the receiver which of these happened.
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcast);
        }
      }
      else {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }

    }
    else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.action.EXPAND".equals(action))
    {
      Playlist playlist = null;
      setStatus(PlaylistStatus.EXPANDING);

      // The static playlist is read once, so a later setCurrentPlaylist does not change the source
      // during the build.
      Playlist original = currentPlaylist;
      String originalPlaylistId = (original != null) ? original.id : null;
      if (original == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, originalPlaylistId);
        return;
      }
      // The four resource ids name string arrays of files, titles, descriptions and track types,
      // passed to addTracks in that order.
      int filesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
      // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is not empty; a
      // null filename still passes this test and then ends in savePlaylist as ERROR_SAVING.
      boolean saveAfterExpanding = !("".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

      if (this.cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, original.id);
        return;
      } else if (original != null) {
        Resources res = getResources();
        if (res != null) {
          // The builder keeps the original id and name and copies description, image URL, author
          // and link, so only the tracks come from the resource arrays.
          this.expander = new Playlist.PlaylistBuilder(original.id, original.name);
          if (this.expander != null) {
            String[] audioFiles = res.getStringArray(filesResId);
            String[] audioTitles = res.getStringArray(titlesResId);
            String[] audioDescriptions = res.getStringArray(descriptionsResId);
            String[] audioTrackTypes = res.getStringArray(trackTypesResId);
            this.expander.description = original.description;
            this.expander.imageUrl = original.imageUrl;
            this.expander.author = original.author;
            this.expander.link = original.link;
            playlist = this.expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
          }
        }
      }

      // A CANCEL during the build makes the builder report cancelled; the built playlist is then
      // dropped and currentPlaylist keeps the original.
      if ((this.expander != null) && (this.expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylistId);
        return;
      }

      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist, before currentPlaylist is replaced by it.
        AudioService.onPlaylistExpanded(playlist);

        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = playlist;
        broadcast.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(broadcast);

        // The save runs on this worker thread after the EXPANDED broadcast, so listeners see
        // EXPANDED before SAVING and SAVED.
        if (saveAfterExpanding)
          savePlaylist(playlist, filename);
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, originalPlaylistId);
      }
    }
    else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVE writes the static currentPlaylist; when none was loaded or expanded, savePlaylist
      // reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
    } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.action.CANCEL".equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is acted on here, on the main thread, because onHandleIntent takes requests one at a
    // time and would reach it only after the current one ended. The intent is still passed to
    // super and later reaches onHandleIntent, where it does nothing.
    if ((intent != null) && ("com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
