/*
 * Loads, expands and saves playlists on a background worker in response to load, expand, save and
 * cancel intents, and reports each outcome through local broadcasts. Every status change goes
 * through setStatus, which keeps it in the field and in shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from other components. The loaded or
 * expanded playlist is held in a static field, so an expand or save request works on whatever an
 * earlier load, expand or setCurrentPlaylist call left there. Cancel intents are handled in
 * onStartCommand, setting flags that the worker thread checks after loading or expanding.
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

public class Shoutcastradio_1608663249_ac58150f56_PlaylistManager extends IntentService
{
   /**
    * The status is stored under KEY_STATUS in this preferences file, which both writeStatus and
    * the static readStatus use.
    */
   protected static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager";
   protected static final String PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.";
   private static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.action.LOAD";
   private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * Used only when a load intent carries no max-age extra: 24 * 60 * 60 * 1000 gives 86,400,000
    * ms, one day.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
   private static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.action.EXPAND";
   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.action.CANCEL";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.ERROR";
   private static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
   private static final String KEY_STATUS = "STATUS";
   /**
    * These fields are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent may be running the same loader or builder on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so the playlist outlives this service instance and is shared by every instance and by
    * the static getters and setters below.
    */
   private static Playlist currentPlaylist;
   /**
    * Set on the main thread by a cancel intent and read by the worker between steps; nothing in
    * this class sets it back to false.
    */
   private volatile boolean cancelled;

   public Shoutcastradio_1608663249_ac58150f56_PlaylistManager()
   {
      super("Shoutcastradio_1608663249_ac58150f56_PlaylistManager");
      status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds a load request for the given file with max age 0, which turns off the staleness check
    * in loadPlaylist, so any successfully read playlist is accepted.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1608663249_ac58150f56_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the playlist only when the loader finished without failure or cancellation and the
    * data passes the age check; every other path returns null and leaves the reason in the status.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist loadedPlaylist = null;
      boolean upToDate = true;
      PlaylistStatus statusAfterError = PlaylistStatus.UNKNOWN;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            long loaderStartMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // After a cancelled load statusAfterError stays UNKNOWN, so the status remains LOADING
            // here and onHandleIntent then turns it into CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
               upToDate = false;
               if (loader.hasFailed())
                  statusAfterError = PlaylistStatus.ERROR_LOADING;
            }
            else
            {
               // A max age of zero or less disables the staleness check.
               long playlistAge = loaderStartMillis - loader.timestamp;
               // For example, a start time of 100,000,000 and a timestamp of 10,000,000 give an
               // age of 90,000,000, above the one-day default of 86,400,000, so the result is
               // STALE; a timestamp later than the start time gives a negative age and also counts
               // as stale.
               if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
               {
                  setStatus(PlaylistStatus.STALE);
                  upToDate = false;
               }
            }
            if (upToDate)
            {
               loadedPlaylist = loader.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService is told about the new playlist before onHandleIntent stores it in
               // currentPlaylist and sends the loaded broadcast.
               AudioService.onPlaylistLoaded(loadedPlaylist);
            }
         }
         catch (FileNotFoundException e)
         {
            statusAfterError = PlaylistStatus.NOT_FOUND;
         }
         catch (IOException e)
         {
            e.printStackTrace();
            statusAfterError = PlaylistStatus.ERROR_LOADING;
         }
         finally
         {
            // Status is overwritten here only when an IOException was caught or the loader
            // failed. On the other paths it stays FRESH, STALE or whatever was set before.
            if (statusAfterError != PlaylistStatus.UNKNOWN)
            {
               setStatus(statusAfterError);
            }
         }
      }
      return loadedPlaylist;
   }

   /**
    * Reads the status from shared preferences and gives UNKNOWN when nothing was stored; a stored
    * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(KEY_STATUS))
      {
         String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusString);
      }
      return status;
   }

   public static String getPrefix()
   {
      return PREFIX;
   }

   /**
    * Lets other code supply the playlist that a later expand or save request will use.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      // A missing playlist or an empty or null file name is reported as ERROR_SAVING without
      // touching the loader.
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         // The save reuses the loader field, so onDestroy and a cancel intent see this loader
         // while the save runs; onDestroy skips cancelling it while the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   /**
    * Every status change should go through here so the field used in broadcasts and the value read
    * by readStatus stay equal.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      writeStatus(KEY_STATUS, status);
   }

   private void broadcastPlaylistLoaded(String filename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void broadcastPlaylistNotLoaded(String filename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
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
    * commit writes synchronously, so the new status is stored before the next step in
    * onHandleIntent or a static check reads it.
    */
   private void writeStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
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

   /**
    * Sends the current status name, so callers must call setStatus before this to report the right
    * failure; file name and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Reads the stored status rather than an instance field, so it works without a reference to the
    * running service.
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Counts expanding as loading, so it is true for LOADING or EXPANDING.
    */
   static boolean isLoading(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Also counts EXPANDING, since an expand may end with a save when the request asks for one.
    */
   static boolean isSaving(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // The broadcast manager is set here and used by every broadcast helper, so none of them can
      // run before onCreate.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader that is still running or pending is marked cancelled when the service is
      // destroyed, unless a save is in progress.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if (expander != null && (expander.isRunning() || expander.isPending()))
         expander.cancel();
      super.onDestroy();
   }

   /**
    * Runs on the IntentService worker thread, handling queued intents one at a time.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from createLoadIntent carry 0, which disables the age check; intents without
            // the extra fall back to one day.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

               // Cancellation is checked after the load returns, so a playlist read just before a
               // cancel arrived is discarded and reported as CANCELLED_LOADING.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (loadedPlaylist != null)
               {
                  currentPlaylist = loadedPlaylist;
                  broadcastPlaylistLoaded(filename, loadedPlaylist.id);
               }
               else
               {
                  broadcastPlaylistNotLoaded(filename);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            // EXPANDING is stored first, so isLoading and isSaving both report true for the whole
            // expansion.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            Playlist expandedPlaylist = null;
            // Expansion needs an earlier load, expand or setCurrentPlaylist call; with no current
            // playlist it fails at once.
            if (playlist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else
            {
               playlistId = playlist.id;
               // Each extra is a string-array resource id, and a missing extra gives 0 for that
               // array.
               final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty file name turns off saving after expansion even when the flag is set; a
               // missing file name with the flag set reaches savePlaylist and ends as
               // ERROR_SAVING.
               final boolean saveAfterExpanding = "".equals(savePlaylistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  final Resources resources = getResources();
                  if (resources != null)
                  {
                     // A new builder starts from the current playlist's id and name and copies its
                     // description, image URL, author and link, then the tracks from the four
                     // arrays are added before build.
                     expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                     if (expander != null)
                     {
                        final String[] filesArray = resources.getStringArray(filesId);
                        final String[] titlesArray = resources.getStringArray(titlesId);
                        final String[] descriptionsArray = resources.getStringArray(descriptionsId);
                        final String[] trackTypesArray = resources.getStringArray(trackTypesId);
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.link = playlist.link;
                        expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                     }
                  }
               }

               // A cancel that reached the builder during addTracks or build takes precedence over
               // any playlist it returned.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist first; it then replaces
                  // currentPlaylist and its id is broadcast.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if (expandedPlaylist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
                  // The save runs after EXPANDED is set, so the stored status moves on to SAVING
                  // and then SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(expandedPlaylist, savePlaylistFilename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // With no current playlist or an empty or missing file name, savePlaylist changes this
            // to ERROR_SAVING and broadcasts an error.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand.
         }
      }
   }

   /**
    * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
    * cancel request takes effect while an earlier intent is still being handled.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            // The flag, the loader state and the builder cancel together cover a request that has
            // not yet started, a load in progress and an expansion in progress.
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
      // The cancel intent is still passed to the superclass and queued, and reaches
      // onHandleIntent, where it does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
