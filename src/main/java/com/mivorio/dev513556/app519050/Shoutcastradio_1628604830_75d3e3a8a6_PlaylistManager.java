/*
 * Loads, expands and saves a playlist on an IntentService worker thread, recording progress as a
 * status kept both in memory and in shared preferences, and reporting results through local
 * broadcasts. Load, expand and save intents are queued and handled one at a time in
 * onHandleIntent. Cancel intents are caught in onStartCommand on the main thread, so they can flag
 * the job that is already running. A static shared playlist links the steps: a successful load or
 * expand stores its result there, expand reads it as its base, and save writes it out.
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

public class Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager extends IntentService
{
   private static final String ACTION_PREFIX = "com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.";
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   private static final String B_PREFIX = ACTION_PREFIX + "broadcast.";
   private static final String B_PLAYLIST_LOADED = B_PREFIX + "PLAYLIST_LOADED";
   private static final String B_PLAYLIST_NOT_LOADED = B_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String B_PLAYLIST_EXPANDED = B_PREFIX + "PLAYLIST_EXPANDED";
   private static final String B_PLAYLIST_SAVED = B_PREFIX + "PLAYLIST_SAVED";
   private static final String B_ERROR = B_PREFIX + "ERROR";

   /**
    * Extra keys are package-visible so callers can fill request intents and read broadcast extras;
    * they use a different prefix from the action strings.
    */
   static final String E_PREFIX = "com.mivorio.dev513556.app519050.PlaylistManager.extra.";
   static final String E_STATUS = E_PREFIX + "STATUS";
   static final String E_FILENAME = E_PREFIX + "FILENAME";
   static final String E_MAX_AGE_MILLISECS = E_PREFIX + "MAX_AGE_MILLISECS";
   static final String E_PLAYLIST_ID = E_PREFIX + "PLAYLIST_ID";
   static final String E_FILES_RES_ID = E_PREFIX + "FILES_RES_ID";
   static final String E_TITLES_RES_ID = E_PREFIX + "TITLES_RES_ID";
   static final String E_DESCRIPTIONS_RES_ID = E_PREFIX + "DESCRIPTIONS_RES_ID";
   static final String E_TRACK_TYPES_RES_ID = E_PREFIX + "TRACK_TYPES_RES_ID";
   static final String E_SAVE_AFTER_EXPANDING = E_PREFIX + "SAVE_AFTER_EXPANDING";

   private static final String P_PREFS = "com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager";
   private static final String P_STATUS = "STATUS";

   /**
    * Created in onCreate; every result goes out through it, so only receivers registered with the
    * local manager in this process see the broadcasts.
    */
   private android.support.v4.content.LocalBroadcastManager broadcaster;
   /**
    * Written on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
    * hence volatile.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Kept as fields so onStartCommand and onDestroy can reach the job that is currently running;
    * savePlaylist also replaces this loader with one that wraps the playlist being saved.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;

   /**
    * Set by sendLoadedBroadcast after each successful load or expand, or directly through
    * setSharedPlaylist; expand and save both read it.
    */
   private static Playlist sharedPlaylist;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
	 * never ends as STALE.
	 */
	static Intent buildLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.class);
		intent.putExtra(E_FILENAME, filename);
      intent.putExtra(E_MAX_AGE_MILLISECS, 0L);
      return intent;
	}
	
	public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

	static void setSharedPlaylist(Playlist playlist)
   {
      sharedPlaylist = playlist;
   }
   
	static Playlist getSharedPlaylist()
	{
	   return sharedPlaylist;
	}
	
	/**
	 * commit writes synchronously, so once setStatus returns, getStatus called from another
	 * component sees the new enum name.
	 */
	private void saveStatus(final String key, final PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(P_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; any stored string is parsed back with
	 * valueOf.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
	   PlaylistStatus status = PlaylistStatus.UNKNOWN;

	   SharedPreferences prefs = context.getSharedPreferences(P_PREFS, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(P_STATUS))
         status = PlaylistStatus.valueOf(prefs.getString(P_STATUS, PlaylistStatus.UNKNOWN.name()));

      return status;
	}
	
	static boolean isLoading(final ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

	static boolean isExpanding(final ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

	/**
	 * EXPANDING also counts as saving, since an expand intent can end with a save when
	 * E_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(final ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   public Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager()
   {
      super("Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager");
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      
      this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   
   /**
    * onHandleIntent only reaches an intent after the queued ones before it finish, so cancellation
    * has to happen here to reach a running job. The cancel intent is still passed to super and
    * queued, where onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand(final Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            this.cancelled = true;
            if (this.loader != null)
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
               this.expander.cancel();
            
            stopSelf();
         }
      }
      
      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         
         if (ACTION_LOAD.equals(action))
         {
             setStatus(PlaylistStatus.LOADING);
             String filename = intent.getStringExtra(E_FILENAME);
             // With no extra, the limit is 24*60*60*1000 = 86,400,000 ms, which fits in an int
             // before it is widened to long.
             long maxAgeMillisecs = intent.getLongExtra(E_MAX_AGE_MILLISECS, 24*60*60*1000);
             
             // A null or empty name never reaches the loader; the error broadcast leaves out
             // E_FILENAME when the name is null.
             if (filename == null || "".equals(filename))
             {
                 setStatus(PlaylistStatus.ERROR_LOADING);
                 sendErrorBroadcast(filename, null);
             }
             else
             {
                 Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                 
                 // Cancellation is checked after loading and wins over any result, so a playlist
                 // loaded just before a cancel is reported as CANCELLED_LOADING.
                 if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                 {
                     setStatus(PlaylistStatus.CANCELLED_LOADING);
                     sendErrorBroadcast(filename, null);
                 }
                 else if (playlist != null)
                     sendLoadedBroadcast(B_PLAYLIST_LOADED, filename, playlist);
                 else
                     sendNotLoadedBroadcast(filename);
             }
         }
         else if (ACTION_EXPAND.equals(action))
         {
             setStatus(PlaylistStatus.EXPANDING);
             // The base is read once into a local so a later change to the shared field cannot
             // change this expansion partway through.
             Playlist basePlaylist = sharedPlaylist;
             
             if (basePlaylist != null)
             {
                 String basePlaylistId = basePlaylist.id;
                 Playlist playlist = null;
                 
                 // Each ID defaults to 0, which getStringArray cannot resolve, so callers need to
                 // supply all four arrays.
                 int filesResId = intent.getIntExtra(E_FILES_RES_ID, 0);
                 int titlesResId = intent.getIntExtra(E_TITLES_RES_ID, 0);
                 int descriptionsResId = intent.getIntExtra(E_DESCRIPTIONS_RES_ID, 0);
                 int trackTypesResId = intent.getIntExtra(E_TRACK_TYPES_RES_ID, 0);
                 String filename = intent.getStringExtra(E_FILENAME);
                 // A null filename passes this test. If saving is also requested, savePlaylist
                 // rejects the null name and reports ERROR_SAVING after the expand has already
                 // succeeded.
                 boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(E_SAVE_AFTER_EXPANDING, false);
                 
                 if (this.cancelled)
                 {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     sendErrorBroadcast(null, basePlaylist.id);
                     return;
                 }
                 else
                 {
                     if (basePlaylist != null)
                     {
                         Resources res = getResources();
                         if (res != null)
                         {
                             // The builder keeps the base playlist's id and name; the lines after
                             // it copy the rest of the base's metadata.
                             this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                             if (this.expander != null)
                             {
                                 String[] files = res.getStringArray(filesResId);
                                 String[] titles = res.getStringArray(titlesResId);
                                 String[] descriptions = res.getStringArray(descriptionsResId);
                                 String[] trackTypes = res.getStringArray(trackTypesResId);
                                 
                                 this.expander.link = basePlaylist.link;
                                 this.expander.author = basePlaylist.author;
                                 this.expander.description = basePlaylist.description;
                                 this.expander.imageUrl = basePlaylist.imageUrl;
                                 // The four arrays are handed to addTracks together as parallel
                                 // per-track data.
                                 playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                             }
                         }
                     }
                 }
                     
                 if (this.expander != null && this.expander.isCancelled())
                 {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     sendErrorBroadcast(null, basePlaylistId);
                 }
                 else if (playlist != null)
                 {
                     // Order matters: status first, then AudioService, then the broadcast, which
                     // also makes the expanded playlist the shared one, and only after that the
                     // optional save.
                     setStatus(PlaylistStatus.EXPANDED);
                     
                     // AudioService is passed the expanded playlist.
                     AudioService.onPlaylistExpanded(playlist);
                     
                     sendLoadedBroadcast(B_PLAYLIST_EXPANDED, null, playlist);
                     
                     if (saveAfterExpanding)
                         savePlaylist(playlist, filename);
                 }
                 else
                 {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     sendErrorBroadcast(null, basePlaylistId);
                 }
             }
             else
             {
                 // With no base playlist there is nothing to expand, so the error carries neither
                 // filename nor id.
                 setStatus(PlaylistStatus.ERROR_EXPANDING);
                 sendErrorBroadcast(null, null);
             }
         }
         else if (ACTION_SAVE.equals(action))
         {
             setStatus(PlaylistStatus.SAVING);
             // Saves whatever the last load or expand shared; if that is null, savePlaylist
             // reports ERROR_SAVING.
             Playlist playlist = sharedPlaylist;
             String filename = intent.getStringExtra(E_FILENAME);
             savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
             // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Returns a playlist only on the FRESH path. For example, with a 86,400,000 ms limit and a file
    * timestamp 90,000,000 ms before now, the age exceeds the limit, so the status becomes STALE
    * and null comes back. A timestamp later than now (negative age) is also stale. A cancelled
    * load leaves the status at LOADING for onHandleIntent to replace.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
   {
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null)
      {
          try
          {
              // The time is taken before load runs, so time spent loading does not count toward
              // the age.
              long now = System.currentTimeMillis();
              
              this.loader.load(this, filename);
              if (!this.loader.isCancelled() && !this.loader.hasFailed())
              {
                  long age = now - this.loader.timestamp;
                  if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                      setStatus(PlaylistStatus.STALE);
                  else
                  {
                      Playlist playlist = this.loader.getPlaylist(this);
                      setStatus(PlaylistStatus.FRESH);
                      AudioService.onPlaylistLoaded(playlist);
                      return playlist;
                  }
              }
              else if (this.loader.hasFailed())
                  setStatus(PlaylistStatus.ERROR_LOADING);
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
      }
      return null;
   }

   /**
    * Also publishes the playlist as the shared one; playlist must not be null because its id is
    * read.
    */
   private void sendLoadedBroadcast(final String action, final String filename, final Playlist playlist)
   {
       Intent intent = new Intent();
       intent.setAction(action);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       
       sharedPlaylist = playlist;
       
       if (filename != null)
           intent.putExtra(E_FILENAME, filename);
       intent.putExtra(E_PLAYLIST_ID, playlist.id);
       
       broadcaster.sendBroadcast(intent);
   }

   private void sendNotLoadedBroadcast(final String filename)
   {
       Intent intent = new Intent();
       intent.setAction(B_PLAYLIST_NOT_LOADED);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       
       // Receivers get the current in-memory status, so setStatus must run before this is sent.
       intent.putExtra(E_STATUS, this.status.name());
       intent.putExtra(E_FILENAME, filename);
       
       broadcaster.sendBroadcast(intent);
   }

   private void sendErrorBroadcast(final String filename, final String iD)
   {
       Intent intent = new Intent();
       intent.setAction(B_ERROR);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       
       intent.putExtra(E_STATUS, this.status.name());
       
       if (filename != null)
           intent.putExtra(E_FILENAME, filename);
       if (iD != null)
           intent.putExtra(E_PLAYLIST_ID, iD);
       
       broadcaster.sendBroadcast(intent);
   }

   private void sendSavedBroadcast(final String filename)
   {
       Intent intent = new Intent();
       intent.setAction(B_PLAYLIST_SAVED);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       
       intent.putExtra(E_FILENAME, filename);
       
       broadcaster.sendBroadcast(intent);
   }

   /**
    * Keeps the volatile field and the stored preference in step; broadcasts read the field and
    * static callers read the preference.
    */
   private void setStatus(final PlaylistStatus status)
   {
       this.status = status;

       saveStatus(P_STATUS, status);
   }

   /**
    * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
    * error broadcast, which carries the filename when it is not null.
    */
   private void savePlaylist(final Playlist playlist, final String filename)
   {
       if (playlist != null && filename != null && !"".equals(filename))
       {
           setStatus(PlaylistStatus.SAVING);
           
           // Replacing the loader field means onDestroy sees this save's loader, and it leaves
           // that loader alone while the status is SAVING.
           this.loader = new Playlist.PlaylistLoader(playlist);
           if (this.loader == null)
               return;

           try
           {
               this.loader.save(this, filename);
               
               setStatus(PlaylistStatus.SAVED);
               sendSavedBroadcast(filename);
               return;
           }
           catch (IOException ioe)
           {
               ioe.printStackTrace();
           }
       }
           
       setStatus(PlaylistStatus.ERROR_SAVING);
       sendErrorBroadcast(filename, null);
   }

   @Override
   public void onDestroy()
   {
      // A running save is left to finish, while a pending or running load is marked cancelled and
      // a pending or running expansion is cancelled.
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
         this.expander.cancel();
      
      super.onDestroy();
   }
}
