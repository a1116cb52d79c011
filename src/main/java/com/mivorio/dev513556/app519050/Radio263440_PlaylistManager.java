/*
 * Runs LOAD, EXPAND and SAVE requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read it from any component. The loaded or expanded playlist is kept in a static field
 * that outlives the service instance. EXPAND and SAVE work on that field, so they need a prior
 * LOAD or setLoadedPlaylist. CANCEL is acted on in onStartCommand on the main thread, which marks
 * the loader and expander that the worker is using as cancelled.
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

// Service that loads, expands and saves a playlist.
public class Radio263440_PlaylistManager extends IntentService {

   // Local Broadcast Manager instance.
   private LocalBroadcastManager broadcastManager;

   // Playlist loader instance.
   private volatile Playlist.PlaylistLoader loader;

   // Playlist expander instance.
   private volatile Playlist.PlaylistBuilder expander;

   // Loaded playlist instance.
   private static Playlist loadedPlaylist;

   // Current status.
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   // Set to true if cancelled.
   private volatile boolean cancelled;

   public Radio263440_PlaylistManager() {
      // The name given to IntentService names its worker thread.
      super("Radio263440_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String contentUrl) {
      // The action string equals getActionPrefix() + "action.LOAD", so onHandleIntent routes this
      // intent to its load branch.
      Intent intent = new Intent(
         "com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.action.LOAD", null, context,
         Radio263440_PlaylistManager.class);
      // contentUrl goes under the FILENAME extra, which onHandleIntent passes to loadPlaylist as
      // the file name.
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", contentUrl);

      // Don't check the age.
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

      return intent;
   }

   // Load the playlist.
   private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
      // Returns null when the load is cancelled, failed, stale, missing or unreadable. The status
      // records which case it was, except for a cancel inside the loader, which leaves it at
      // LOADING.
      Playlist playList = null;
      // A new loader replaces any earlier one in the shared field, so onStartCommand and onDestroy
      // cancel the load that is now running.
      loader = new Playlist.PlaylistLoader();

      if (loader != null) {
         try {
            long startTime = System.currentTimeMillis();
            // A FileNotFoundException from here maps to NOT_FOUND and any other IOException maps
            // to ERROR_LOADING in the catch blocks below.
            loader.load(this, playlistFilename);

            // If loading was cancelled then return null.
            boolean loadCancelled = loader.isCancelled();

            // If loading failed then return null.
            boolean loadFailed = loader.hasFailed();

            // A cancelled load that did not fail sets no status here; onHandleIntent sees
            // loader.isCancelled() and records the cancel.
            if (!loadCancelled && !loadFailed) {
               // If the playlist has expired then return null.
               long milliSecondsOld = startTime - loader.timestamp;

               // A maxAgeMillisecs of 0 or less skips the age test, which is what createLoadIntent
               // asks for. Otherwise, with startTime 10,000 and timestamp 4,000 the playlist is
               // 6,000 ms old and is STALE under a 5,000 ms limit. A timestamp later than
               // startTime gives a negative age and is STALE too.
               if (maxAgeMillisecs > 0
                  && (milliSecondsOld < 0 || milliSecondsOld > maxAgeMillisecs)) {
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  // AudioService gets the playlist before onHandleIntent broadcasts
                  // PLAYLIST_LOADED.
                  playList = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // Send the playlist to the audio service for
                  // listening.
                  AudioService.onPlaylistLoaded(playList);
               }
            }
            else if (loadFailed) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playList;
   }

   // Get the current status.
   static PlaylistStatus readStatus(ContextWrapper context) {
      // UNKNOWN is returned when no status has been saved yet.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(
         "com.mivorio.dev513556.app519050.Radio263440.PlaylistManager", Context.MODE_PRIVATE);

      if (preferences != null && preferences.contains("STATUS")) {
         String statusCode = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         // The stored string is what saveStatus wrote with name(), so valueOf maps it back to the
         // same constant.
         status = PlaylistStatus.valueOf(statusCode);
      }

      return status;
   }

   /**
    * Every action and broadcast name is built from this prefix, so receivers must use it to match
    * them.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.";
   }

   static void setLoadedPlaylist(Playlist playlist) {
      // Lets callers supply the playlist that EXPAND and SAVE will use without running a LOAD.
      loadedPlaylist = playlist;
   }

   private void savePlaylist(Playlist playList, String playlistFilename) {
      // A null playlist, or a null or empty file name, ends at once with ERROR_SAVING. The status
      // is set before broadcasting because broadcastError reads it.
      if (playList == null || playlistFilename == null || "".equals(playlistFilename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(playlistFilename, null);
      }
      else {
         setStatus(PlaylistStatus.SAVING);

         // With the status already SAVING, onDestroy leaves this loader running instead of
         // cancelling it.
         loader = new Playlist.PlaylistLoader(playList);

         if (loader != null) {
            try {
               if (false) {
                  throw new IOException("TEST");
               }
               loader.save(this, playlistFilename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(playlistFilename);
            }
            catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(playlistFilename, null);
            }
         }
      }
   }

   // Save the status.
   private void setStatus(PlaylistStatus status) {
      // The field is what broadcastError and onDestroy read, and the preference copy is what the
      // static status checks read.
      this.status = status;
      saveStatus("STATUS", status);
   }

   // Broadcast Playlist Saved intent.
   private void broadcastPlaylistSaved(String playlistFilename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", playlistFilename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   // Save the current status in shared preferences.
   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences preferences = getSharedPreferences(
         "com.mivorio.dev513556.app519050.Radio263440.PlaylistManager", Context.MODE_PRIVATE);

      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a status read from another component right
            // afterwards sees the new value.
            editor.commit();
         }
      }
   }

   // Broadcast Error intent.
   private void broadcastError(String playlistFilename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the status at the time of the call, so callers set the error status first.
      broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());

      if (playlistFilename != null) {
         broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", playlistFilename);
      }

      if (playlistId != null) {
         broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      broadcastManager.sendBroadcast(broadcastIntent);
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // If not saving then cancel loading.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null) {
            if (loader.isPending() || loader.isRunning()) {
               // Only a pending or running loader is marked cancelled; a finished one is left as
               // it is.
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }

      // If expanding then cancel expander.
      if (expander != null) {
         // Unlike the loader, the expander is cancelled even while the status is SAVING.
         if (expander.isPending() || expander.isRunning()) {
            expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent workIntent) {
      // IntentService delivers queued intents here one at a time on its worker thread, while
      // CANCEL and onDestroy run on the main thread. This is why the shared fields are volatile.
      if (workIntent != null) {
         String action = workIntent.getAction();

         if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is saved first, so isLoading reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);

            String playlistFilename = workIntent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
            // Without this extra, a playlist older than 24 * 60 * 60 * 1000 = 86,400,000 ms (one
            // day) counts as stale.
            long maxAgeMillisecs = workIntent.getLongExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

            Playlist playList = null;

            if (playlistFilename != null && !"".equals(playlistFilename)) {
               playList = loadPlaylist(playlistFilename, maxAgeMillisecs);

               // Cancellation wins over a result: the CANCEL flag, a cancelled loader or a
               // cancelled expander all give CANCELLED_LOADING, even if loadPlaylist returned a
               // playlist.
               if (cancelled
                  || (loader != null && loader.isCancelled())
                  || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(playlistFilename, null);
               }
               else if (playList != null) {
                  if (playList != null) {
                     // Notify the UI that the playlist has been
                     // loaded.
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Save in this class statically.
                     loadedPlaylist = playList;
                     broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", playlistFilename);
                     // The playlist id lets receivers match this result with later EXPANDED or
                     // error broadcasts that carry PLAYLIST_ID.
                     broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playList.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                  broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
                  broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", playlistFilename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else {
               // A missing or empty file name never reaches the loader.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(playlistFilename, null);
            }
         }
         else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            // EXPANDING also makes isLoading and isSaving return true, since both checks count it.
            setStatus(PlaylistStatus.EXPANDING);

            // Expands whatever the static field holds, whether it came from a LOAD, an earlier
            // EXPAND or setLoadedPlaylist.
            Playlist playList = loadedPlaylist;

            if (playList != null) {
               // The id is kept because playList may become null below, and the error broadcasts
               // still need it.
               String playlistId = playList.id;

               // The four array resources are read and passed to addTracks together, so callers
               // are expected to supply all four IDs.
               int filesResId = workIntent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = workIntent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = workIntent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String playlistFilename = workIntent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
               // An empty file name turns saving off. A null file name still reads the flag, and
               // if that flag is true, savePlaylist ends in ERROR_SAVING.
               boolean saveAfterExpanding = "".equals(playlistFilename) ? false : workIntent.getBooleanExtra(
                  "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               // A CANCEL that arrived before this point stops the request here and reports the
               // original playlist's id.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playList.id);
                  return;
               }
               else {
                  Resources resources = getResources();

                  if (resources != null) {
                     // The builder starts from the loaded playlist's id, name and the metadata
                     // copied below, so the expanded playlist keeps them alongside the new tracks.
                     expander = new Playlist.PlaylistBuilder(playList.id, playList.name);

                     if (expander != null) {
                        String[] paths = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.description = playList.description;
                        expander.author = playList.author;
                        expander.imageUrl = playList.imageUrl;
                        expander.link = playList.link;

                        // Expand the playlist items.
                        playList = expander.addTracks(paths, titles, descriptions, trackTypes).build();
                     }
                     else {
                        playList = null;
                     }
                  }
                  else {
                     playList = null;
                  }
               }

               // A cancel during addTracks or build is checked first, so a playlist built by a
               // cancelled expander is dropped.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (playList != null) {
                  // The order of steps is EXPANDED, then AudioService, then the broadcast, then
                  // the optional save, which moves the status on to SAVING and then SAVED or
                  // ERROR_SAVING.
                  setStatus(PlaylistStatus.EXPANDED);

                  // Send the playlist to the audio
                  // service for listening.
                  AudioService.onPlaylistExpanded(playList);

                  if (playList != null) {
                     // Notify the UI that the playlist
                     // has been expanded.
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Save in this class
                     // statically.
                     loadedPlaylist = playList;
                     broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playList.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  if (saveAfterExpanding) {
                     // Save the playlist.
                     savePlaylist(playList, playlistFilename);
                  }
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else {
               // Without a loaded playlist no id is known, so the error carries neither a file
               // name nor an id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // savePlaylist sets SAVING again itself and ends with SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playList = loadedPlaylist;
            String playlistFilename = workIntent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");

            savePlaylist(playList, playlistFilename);
         }
         else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Do nothing here, handled in the onStartCommand
            // function.
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();

         // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
         // effect while the worker is still busy rather than waiting behind it.
         if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            cancelled = true;

            // Cancel any background loading and expanding.
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
               expander.cancel();
            }

            // stopSelf leads to onDestroy, which repeats the cancel checks. The cancelled flag
            // stays set for the rest of this service instance.
            stopSelf();
         }
      }

      // The CANCEL intent is still queued to onHandleIntent, which ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
