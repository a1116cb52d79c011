/*
 * Runs playlist work on a background worker, one queued intent at a time: it loads a playlist
 * file, expands the current playlist with tracks from string-array resources, and saves a playlist
 * to a file. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static helpers can report progress to other components. The loaded or
 * expanded playlist is kept in a static field shared with callers, and AudioService is told of
 * fresh loads and expansions. Results go out as local broadcasts carrying the filename, playlist
 * id or status name. A cancel intent is intercepted in onStartCommand before it is queued, and it
 * flags the current loader and builder.
 */
package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev513556.app519050.Playlist.PlaylistBuilder;
import com.mivorio.dev513556.app519050.Playlist.PlaylistLoader;
import com.mivorio.dev513556.app519050.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio262676_PlaylistManager extends IntentService
{
    private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.Radio262676.PlaylistManager";
    public static String getPrefix() {
      return PREFS_NAME + ".";
    }
    private static final String PREFS_STATUS = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_LOAD = "com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Mirrors the status last written to preferences. It is volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared through the static accessors; the
     * worker replaces it after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the loader most recently created for a load or a save, so that cancellation and
     * onDestroy can flag it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * Only ever set to true, so once a cancel arrives it stays set for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge
     * is positive; an intent without this extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
      Intent i = new Intent(Radio262676_PlaylistManager.ACTION_LOAD, null, context, Radio262676_PlaylistManager.class);
      i.putExtra(Radio262676_PlaylistManager.EXTRA_FILENAME, fileName);
      i.putExtra(Radio262676_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
      return i;
    }

    static Playlist getCurrentPlaylist() {
      return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so any component can query it without binding to the service,
     * and falls back to UNKNOWN when nothing has been stored yet. The stored string must be a
     * PlaylistStatus constant name, because valueOf parses it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains(PREFS_STATUS)) {
        result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return result;
    }

    static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING ||
             status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING;
    }

    /**
     * Constructs the PlaylistManager IntentService.
     */
    public Radio262676_PlaylistManager()
    {
      super("Radio262676_PlaylistManager");
    }

    // Handle initialization code i.e. run once for each new instance of this service when it is created
    @Override
    public void onCreate()
    {
      super.onCreate();
      // Every broadcast below goes through this instance, so results are delivered only within the
      // app's own process.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, because only non-saving loaders are flagged as
        // cancelled on destroy; a running builder is cancelled whatever the status.
        boolean cancelling = status != PlaylistStatus.SAVING;

        if (cancelling && loader != null && (loader.isPending() || loader.isRunning()))
        {
          loader.state = LoaderState.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
        {
          playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the service's single worker thread, in arrival order, so a load, an expand and a
        // save queued together run one after another.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is 1000*60*60*24 = 86,400,000 ms, one day;
                // intents built by createLoadIntent pass 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty name fails before any loader is created; for a null name the
                // error broadcast carries ERROR_LOADING and no filename extra.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because a cancel from the main thread can arrive at any
                // point during the load; a cancelled load reports CANCELLED_LOADING even if a
                // playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
                {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return;
                }

                if (playlist != null)
                {
                  if (playlist != null)
                  {
                      final Intent broadcastIntent = new Intent();
                      broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      // The static playlist is replaced only on success, so a failed load leaves
                      // the previous one in place.
                      currentPlaylist = playlist;
                      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                      localBroadcastManager.sendBroadcast(broadcastIntent);
                  }
                }
                else
                {
                      // The status holds whatever loadPlaylist last set; for example, a file
                      // stamped two days ago, checked against the one-day default, arrives here as
                      // STALE.
                      final Intent broadcastIntent = new Intent();
                      broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      broadcastIntent.putExtra(EXTRA_STATUS, status.name()); // Broadcast receivers can tell reasons for not loading although status is already available
                      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                      localBroadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static field, so a replacement made elsewhere during the
                // expansion doesn't change which playlist is expanded.
                final Playlist currentPlaylist = Radio262676_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                boolean save = false;
                if (currentPlaylist != null) {
                  playlistId = currentPlaylist.id;
                  // Callers must supply all four string-array resource IDs; 0 is used when an
                  // extra is absent.
                  final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                  final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                  final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                  final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                  final String filename = intent.getStringExtra(EXTRA_FILENAME);
                  // Saving needs the flag and a filename that isn't empty; savePlaylist repeats
                  // the check and also rejects a null name with ERROR_SAVING.
                  save = (! "".equals(filename) &&
                              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                  if (cancelled)
                  {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                  }
                  else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                      playlistBuilder = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                      if (playlistBuilder != null) {

                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descs = resources.getStringArray(descsResId);
                        final String[] types = resources.getStringArray(typesResId);

                        // Metadata is copied from the current playlist; only the tracks come from
                        // the resource arrays.
                        playlistBuilder.description = currentPlaylist.description;
                        playlistBuilder.imageUrl = currentPlaylist.imageUrl;
                        playlistBuilder.author = currentPlaylist.author;
                        playlistBuilder.link = currentPlaylist.link;

                        expandedPlaylist = playlistBuilder.addTracks(files, titles, descs, types).build();
                      }

                    }
                  }

                  // A cancel that reached the builder during addTracks or build wins over any
                  // result, so neither an EXPANDED broadcast nor a save follows.
                  if (playlistBuilder != null && playlistBuilder.isCancelled()) // Has been cancelled
                  {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                  }

                  if (expandedPlaylist != null)
                  {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast is sent and before the static
                    // playlist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio262676_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (save)
                    {
                      // The save runs in this same worker call, so the status moves from EXPANDED
                      // to SAVING and then to SAVED or ERROR_SAVING before the next queued intent
                      // starts.
                      savePlaylist(expandedPlaylist, filename);
                    }

                  } else
                  {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                  }
                } else
                {
                  // Without a current playlist there is nothing to expand, so the error carries
                  // neither a filename nor a playlist id.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action))
            {
              setStatus(PlaylistStatus.SAVING);
              // Saves whatever playlist is current at this moment; if that is null, savePlaylist
              // reports ERROR_SAVING.
              savePlaylist(Radio262676_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each start arrives, before the intent is queued, so a cancel
        // takes effect while the worker is still busy with an earlier intent.
        if (intent != null) {
          final String action = intent.getAction();
          if (ACTION_CANCEL.equals(action))
          {
              cancelled = true;

              if (loader != null)
              {
                loader.state = LoaderState.CANCELLED;
              }
              if (playlistBuilder != null) {
                playlistBuilder.cancel();
              }
              // Asks the system to stop the service, after which onDestroy runs.
              stopSelf();
          }
        }
        // The cancel intent is still queued here, but onHandleIntent matches no action for it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
      Playlist returnValue = null;
      // Stored in the field before loading, so a cancel that arrives during the load can reach
      // this loader.
      loader = new PlaylistLoader();
      if (loader != null)
      {
        try
        {
          // Taken before the load, so the age is measured from when loading began.
          long now = System.currentTimeMillis();
          loader.load(this, filename);
          // Cancellation or failure returns null; failure sets ERROR_LOADING. The caller's
          // cancel check covers the cancelled case.
          if (loader.isCancelled() || loader.hasFailed()) {
            if (loader.hasFailed()) {
              setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return returnValue;
          }
          // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
          // exceeds maxAge and the playlist is STALE. A timestamp later than now gives a negative
          // age, which also counts as stale.
          long age = now - loader.timestamp;
          if (maxAge > 0 && (age < 0 || age > maxAge))
          {
            setStatus(PlaylistStatus.STALE);
            return returnValue; // Don't load any more if the playlist is old
          }
          returnValue = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified only here; stale, missing and failed loads return null
          // without notifying it.
          AudioService.onPlaylistLoaded(returnValue);
        } catch (FileNotFoundException e)
        {
          setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      return returnValue;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
      boolean success = false;

      // A null playlist, or a null or empty filename, skips straight to the failure branch below.
      if (playlist != null && filename != null && !"".equals(filename)) {
        // SAVING keeps onDestroy from flagging the loader created next as cancelled.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any load loader in the field; a cancel intent during the save still flags this
        // one, since onStartCommand doesn't check the status.
        loader = new PlaylistLoader(playlist);
        if (loader != null)
        {
          try
          {
            loader.save(this, filename);
            success = true;
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
          } catch (IOException e)
          {
            e.printStackTrace();
            success = false;
          }
        }
      }

      // Reached on bad arguments or an IOException; the error broadcast includes the filename when
      // there is one.
      if (!success)
      {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename,  null);
      }
    }

    /**
     * The field is set first, then the preferences; commit writes synchronously, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
      final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null)
      {
          final SharedPreferences.Editor editor = prefs.edit();
          if (editor != null)
          {
            editor.putString(key, status.name());
            editor.commit();
          }
      }
    }

    private void broadcastPlaylistSaved(String filename) {

      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status name lets receivers tell which operation failed and how, for example
      // CANCELLED_EXPANDING versus ERROR_EXPANDING.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      localBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
