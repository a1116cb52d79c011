/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is tracked as a PlaylistStatus that
 * setStatus keeps in a field and also writes to SharedPreferences, so the static getStatus,
 * isLoading, isExpanding and isSaving helpers can read it from outside the service. The static
 * currentPlaylist is shared across requests: the load and expand broadcasts replace it, and
 * expanding and saving read it. Cancel requests are handled on the main thread in onStartCommand,
 * which flags the running loader or builder so the worker thread can check for it.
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

/**
* An {@link IntentService} subclass for handling asynchronous task requests in
* a service on a separate handler thread.
*/
public class Radio251785_PlaylistManager extends IntentService
{
   /**
    * SharedPreferences file name that holds the persisted status under STATUS_KEY; getPrefix
    * returns this name followed by a dot.
    */
   public static final String						PREFERENCES_FILENAME = "com.mivorio.dev513556.app519050.Radio251785.PlaylistManager";

   /**
    * Request actions sent to the service; CANCEL is acted on in onStartCommand instead of waiting
    * in the work queue.
    */
   private static final String					LOAD_ACTION = "com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.action.LOAD";
   private static final String					EXPAND_ACTION = "com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.action.EXPAND";
   private static final String					SAVE_ACTION = "com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.action.SAVE";
   private static final String					CANCEL_ACTION = "com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.action.CANCEL";
   /**
    * Stores the enum constant's name() so getStatus can turn it back into a PlaylistStatus with
    * valueOf.
    */
   private static final String					STATUS_KEY = "STATUS";
      
   /**
    * Outgoing local broadcasts: LOADED and EXPANDED carry the playlist id, while NOT_LOADED and
    * ERROR carry the status name.
    */
   public static final String					LOADED_BROADCAST_ACTION = "com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String					NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String					EXPANDED_BROADCAST_ACTION = "com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String					SAVED_BROADCAST_ACTION = "com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String					ERROR_BROADCAST_ACTION = "com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.ERROR";

   /**
    * PLAYLIST_ID and STATUS are only put on outgoing broadcasts; the other extras are read from
    * incoming request intents.
    */
   private static final String					PLAYLIST_ID_EXTRA = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
   private static final String					FILENAME_EXTRA = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
   private static final String					STATUS_EXTRA = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
   /**
    * Array resource ids for an expand request; a missing extra reads as 0.
    */
   private static final String					FILES_RES_ID_EXTRA = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
   private static final String					TITLES_RES_ID_EXTRA = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
   private static final String					DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String					TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * A value of 0 or less turns off the freshness check in loadPlaylist.
    */
   private static final String					MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String					SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   public static String getPrefix()
   {
      return PREFERENCES_FILENAME + ".";
   }
   
   /**
    * Written on the worker thread and read or changed by onStartCommand and onDestroy on the main
    * thread, so volatile makes writes visible across the two threads.
    */
   private volatile Playlist.PlaylistLoader		playlistLoader;
   private volatile Playlist.PlaylistBuilder		playlistBuilder;
   /**
    * Only ever set to true here, so once a cancel arrives it stays set for every later request
    * this instance handles.
    */
   private volatile boolean						cancelled;
   /**
    * Static, so it survives this service instance being destroyed between requests.
    */
   private static Playlist							currentPlaylist;
   
   /**
    * Assigned in onCreate; every broadcast helper depends on it.
    */
   private LocalBroadcastManager					broadcaster;
   
   /**
    * Changed only through setStatus, and it mirrors the value stored in preferences.
    */
   private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;
   
   public Radio251785_PlaylistManager()
   {
      // The name is passed to IntentService for its worker thread.
      super("Radio251785_PlaylistManager");
   }

   /**
    * Builds an explicit LOAD request for startService; a max age of 0 means a playlist of any age
    * counts as fresh.
    */
   static Intent createLoadIntent( Context context, String filename )
   {
      Intent loadIntent = new Intent(LOAD_ACTION, null, context, Radio251785_PlaylistManager.class);
      loadIntent.putExtra(FILENAME_EXTRA, filename);
      loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
      return loadIntent;
   }

   static void setCurrentPlaylist( Playlist p )
   {
      currentPlaylist = p;
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   /**
    * Reads the persisted status, so it works without a running service; returns UNKNOWN when the
    * key has never been written.
    */
   static PlaylistStatus getStatus( ContextWrapper context )
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
      if( preferences != null && preferences.contains(STATUS_KEY) )
      {
         String name = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(name);
      }
      return status;
   }
   
   static boolean isExpanding( ContextWrapper context )
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * EXPANDING also counts as loading and, in isSaving, as saving, since an expand can end with a
    * save.
    */
   static boolean isLoading( ContextWrapper context )
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSaving( ContextWrapper context )
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   /**
    * While a save is in progress the loader is left alone, because savePlaylist reuses
    * playlistLoader for writing; a pending or running builder is cancelled regardless of status.
    */
   @Override
   public void onDestroy()
   {
      if( status != PlaylistStatus.SAVING )
      {
         if( playlistLoader != null )
         {
            if( playlistLoader.isPending() || playlistLoader.isRunning() )
            {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }
      if( playlistBuilder != null )
      {
         if( playlistBuilder.isPending() || playlistBuilder.isRunning() )
         {
            playlistBuilder.cancel();
         }
      }
      
      super.onDestroy();
   }

   /**
    * Called on the worker thread, one queued intent at a time; an unknown action, such as a queued
    * CANCEL, does nothing here.
    */
   @Override
   protected void onHandleIntent( Intent intent )
   {
      Playlist p = null;
      if( intent != null )
      {
         final String action = intent.getAction();
         if( LOAD_ACTION.equals(action) )
         {
            // The status is set before any work so isLoading reports true while the load runs.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // 86400000 ms is 24 hours; this default applies only when the extra is absent, since
            // createLoadIntent supplies 0.
            final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000);
            // A null or empty filename skips the loader and reports ERROR_LOADING.
            if( filename != null && !"".equals(filename) )
            {
               p = loadPlaylist(filename, maxAge);
               // Cancellation can come from the flag, the loader, or a builder left from an
               // earlier expand in this instance; any of them turns the result into
               // CANCELLED_LOADING.
               if( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()) )
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  // p is null when the playlist was stale, missing or failed, and broadcastLoaded
                  // then sends NOT_LOADED with the status that loadPlaylist set.
                  broadcastLoaded(filename, p);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if( EXPAND_ACTION.equals(action) )
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a local copy of the static playlist so a concurrent setCurrentPlaylist cannot
            // change it partway through the expand.
            Playlist oldList = currentPlaylist;
            if( oldList != null )
            {
               String id = oldList.id;
               // The caller must supply all four ids, because Resources.getStringArray throws
               // NotFoundException for an id that does not exist.
               final int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
               final int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
               final int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
               final int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
               final String filename = intent.getStringExtra(FILENAME_EXTRA);
               // Example: a null filename with the flag true still passes this test, and
               // savePlaylist then reports ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
               if( cancelled )
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldList.id);
                  return;
               }
               else if( oldList != null )
               {
                  Resources resources = getResources();
                  if( resources != null )
                  {
                     // The builder keeps the old id and name, and the remaining metadata is copied
                     // over below.
                     playlistBuilder = new Playlist.PlaylistBuilder(oldList.id, oldList.name);
                     if( playlistBuilder != null )
                     {
                        final String[] files = resources.getStringArray(filesResID);
                        final String[] titles = resources.getStringArray(titlesResID);
                        final String[] descriptions = resources.getStringArray(descriptionsResID);
                        final String[] trackTypes = resources.getStringArray(trackTypesResID);
                        
                        playlistBuilder.author = oldList.author;
                        playlistBuilder.imageUrl = oldList.imageUrl;
                        playlistBuilder.description = oldList.description;
                        playlistBuilder.link = oldList.link;
                        
                        p = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // Cancellation during the build is reported even if build returned a playlist.
               if( playlistBuilder != null && playlistBuilder.isCancelled() )
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);
               }
               else if( p != null )
               {
                  // Order: the status is set, AudioService is told, then the broadcast replaces
                  // currentPlaylist; an optional save then overwrites EXPANDED with SAVING and
                  // then SAVED or ERROR_SAVING.
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(p);
                  broadcastExpanded(p);
                  
                  if( saveAfterExpanding )
                  {
                     savePlaylist(p, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);
               }
            }
            else
            {
               // With no current playlist there is no id to report, so the error broadcast carries
               // only the status.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if( SAVE_ACTION.equals(action) )
         {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel can reach work already
    * running on the worker thread.
    */
   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      if( intent != null )
      {
         final String action = intent.getAction();
         if( CANCEL_ACTION.equals(action) )
         {
            cancelled = true;
            
            if( playlistLoader != null )
            {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if( playlistBuilder != null )
            {
               playlistBuilder.cancel();
            }
            stopSelf();
         }
      }
      // A CANCEL intent is still passed on and queued, but onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Returns a playlist only when the load succeeds and passes the age check; otherwise it returns
    * null and leaves a status explaining why.
    */
   private Playlist loadPlaylist( String filename, long maxAgeMilliseconds )
   {
      Playlist p = null;
      
      playlistLoader = new Playlist.PlaylistLoader();
      if( playlistLoader != null )
      {
         try
         {
            // The time is taken before loading, so how long the load takes does not count toward
            // the playlist's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
   
            // Early exit if cancelled
            if( playlistLoader.isCancelled() || playlistLoader.hasFailed() )
            {
               // A failed load also returns null here and reports ERROR_LOADING.
               if( playlistLoader.hasFailed() )
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return p;
            }
   
            // Fresh means 0 <= now - timestamp <= maxAge. Example: maxAge 86400000 with a
            // timestamp one hour old is fresh; a timestamp later than now gives a negative age and
            // is treated as STALE.
            if( maxAgeMilliseconds <= 0 || (now - playlistLoader.timestamp >= 0 && now - playlistLoader.timestamp <= maxAgeMilliseconds) )
            {
               p = playlistLoader.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               
               // AudioService gets the playlist before the LOADED broadcast goes out.
               AudioService.onPlaylistLoaded(p);
            }
            else
            {
               setStatus(PlaylistStatus.STALE);
            }
         }
         catch( FileNotFoundException e )
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch( IOException e )
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return p;
   }

   /**
    * Wraps the playlist in a loader to reuse its save; the SAVING status keeps onDestroy from
    * marking this loader cancelled.
    */
   private void savePlaylist( Playlist playlist, String filename )
   {
      // A null playlist, or a null or empty filename, falls through to the ERROR_SAVING report
      // below.
      if( playlist != null && filename != null && !"".equals(filename) )
      {
         setStatus(PlaylistStatus.SAVING);
               
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if( playlistLoader == null )
         {
            return ;
         }
         
         try
         {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            broadcastSaved(filename);
            
            // Returning here skips the error report that follows.
            return ;
         }
         catch( IOException e )
         {
            e.printStackTrace();
         }
      }
      
      // Reached on invalid input or after an IOException while saving.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   private void broadcastLoaded( String filename, Playlist newPlaylist )
   {
      if( newPlaylist != null )
      {
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction(LOADED_BROADCAST_ACTION);
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         
         // Replaced before sending so receivers calling getCurrentPlaylist see the new playlist.
         currentPlaylist = newPlaylist;
         
         broadcastIntent.putExtra(FILENAME_EXTRA, filename);
         broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
         
         broadcaster.sendBroadcast(broadcastIntent);
      }
      else
      {
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction(NOT_LOADED_BROADCAST_ACTION);
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         
         broadcastIntent.putExtra(STATUS_EXTRA, status.name());
         broadcastIntent.putExtra(FILENAME_EXTRA, filename);
         broadcaster.sendBroadcast(broadcastIntent);
      }
   }
   
   private void broadcastSaved( String filename )
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(SAVED_BROADCAST_ACTION);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         
      broadcastIntent.putExtra(FILENAME_EXTRA, filename);
      broadcaster.sendBroadcast(broadcastIntent);
   }
   
   /**
    * Sends nothing when given null; on success it replaces currentPlaylist before broadcasting.
    */
   private void broadcastExpanded( Playlist newPlaylist )
   {
      if( newPlaylist != null )
      {
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction(EXPANDED_BROADCAST_ACTION);
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         
         currentPlaylist = newPlaylist;
         
         broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
         
         broadcaster.sendBroadcast(broadcastIntent);
      }
   }
     
   /**
    * Always includes the status name; the filename and playlist id are added only when non-null.
    */
   private void broadcastError( String filename, String playlistID )
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         
      broadcastIntent.putExtra(STATUS_EXTRA, status.name());
      if( filename != null )
      {
         broadcastIntent.putExtra(FILENAME_EXTRA, filename);
      }
      if( playlistID != null )
      {
         broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
      }
      broadcaster.sendBroadcast(broadcastIntent);
   }
   
   /**
    * Keeps the field and the stored preference in step, so readers inside and outside the service
    * agree.
    */
   private void setStatus( PlaylistStatus newStatus )
   {
      status = newStatus;
      savePreference(STATUS_KEY, newStatus);
   }
   
   private void savePreference( String key, PlaylistStatus status )
   {
      SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
      if( preferences != null )
      {
         SharedPreferences.Editor editor = preferences.edit();
         if( editor != null )
         {
            editor.putString(key, status.name());
            // commit writes synchronously, so a getStatus call made after setStatus returns sees
            // the new value.
            editor.commit();
         }
      }
   }
}
