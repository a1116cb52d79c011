/*
 * A background IntentService loads, expands and saves a playlist, handling one queued intent at a
 * time on its worker thread and reporting each outcome as a local broadcast. LOAD reads a stored
 * playlist through a Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from
 * four resource string arrays on top of the current one. SAVE writes the current playlist to a
 * file. The loaded or expanded playlist sits in a static field shared with the static accessors,
 * and every setStatus call writes the status both to a volatile field and to private
 * SharedPreferences, so other components can poll progress without binding. A CANCEL intent is
 * caught in onStartCommand, which flags cancellation and stops any loader or builder in flight.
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

public class Radio251814_PlaylistManager extends IntentService
{
    /**
     * Set only by a CANCEL intent on the main thread and read on the worker thread, hence
     * volatile. It is never reset, so for the rest of this instance a LOAD reports
     * CANCELLED_LOADING and an EXPAND stops before building.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * CANCELLED from another thread; savePlaylist replaces it with a loader wrapping the playlist
     * being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Builder of the latest EXPAND, kept so a cancel from another thread can reach it and so later
     * steps can ask whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Static, so it outlives the service instance while the process lives; set by a successful
     * LOAD or EXPAND or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Mirrors the last value passed to setStatus and is copied by name into error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio251814_PlaylistManager()
    {
        super("Radio251814_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A running or pending loader is cancelled unless a save is under way, so destroying the
        // service does not interrupt a save; the builder is cancelled whenever it is running or
        // pending.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The loop body returns on its first pass, so a null intent is simply ignored.
        while(intent == null) 
        {
            return;
        }
        String action = intent.getAction();
        if("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.LOAD".equals(action))
        {
            String filename;
            long maxAgeMillis;
            Playlist playlist;
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
            // The default of 86400000 ms is 24 hours; createLoadIntent puts 0 instead, which
            // loadPlaylist treats as no age limit.
            maxAgeMillis = intent.getLongExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null filename leaves FILENAME out of the error broadcast, while an empty one is
            // sent along.
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading because a cancel may arrive while the file is read; a builder
            // left from an earlier EXPAND in this instance also counts, and the reported
            // CANCELLED_LOADING overrides whatever status loadPlaylist set.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            if(playlist == null)
            {
                intent = new Intent();
                intent.setAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
                intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            if(playlist != null)
            {
                // The playlist becomes currentPlaylist before the broadcast goes out, so a
                // receiver can fetch it with getCurrentPlaylist; the broadcast itself carries only
                // the filename and the id.
                intent = new Intent();
                intent.setAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(intent);
                return;
            }
        } else
        {
            if("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND works on the shared currentPlaylist; with none loaded it reports
                // ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if(playlistToExpand == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // Each resource id defaults to 0 when its extra is absent and is passed unchanged
                // to getStringArray.
                int filesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                Playlist expandedPlaylist;
                // A null filename passes this test, and savePlaylist then turns it into
                // ERROR_SAVING; only an empty string disables saving here.
                if(!"".equals(filename))
                {
                    saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else
                {
                    saveAfterExpanding = false;
                }
                // An earlier CANCEL stops the expansion before any resources are read.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if(playlistToExpand != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The builder is stored in the field before the arrays are read so a
                        // CANCEL can reach it mid-build; id, name and the other metadata come from
                        // the current playlist, and the four arrays are handed to addTracks in
                        // that order.
                        expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                        if(expander != null)
                        {
                            String trackFilenames[] = resources.getStringArray(filesResId);
                            String trackTitles[] = resources.getStringArray(titlesResId);
                            String trackDescriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder expander1 = expander;
                            expander1.description = playlistToExpand.description;
                            expander1.link = playlistToExpand.link;
                            expander1.author = playlistToExpand.author;
                            expander1.imageUrl = playlistToExpand.imageUrl;
                            expandedPlaylist = expander1.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
                        } else
                        {
                            expandedPlaylist = null;
                        }
                    } else
                    {
                        expandedPlaylist = null;
                    }
                } else
                {
                    expandedPlaylist = null;
                }
                // Checked after build because a cancel may land during it, and it takes precedence
                // over any playlist that was built.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expandedPlaylist != null)
                {
                    // AudioService hears of the result first, then currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent; a requested save runs last, so status goes
                    // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null)
                    {
                        intent = new Intent();
                        intent.setAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                    if(saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else
            {
                if("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.SAVE".equals(action))
                {
                    // SAVE writes whatever currentPlaylist holds; a null playlist or a missing
                    // filename ends in ERROR_SAVING inside savePlaylist.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME"));
                    return;
                }
                // cancelling is handled in onStartCommand
                "com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.CANCEL".equals(action);
                // Unknown actions also end here, with no status change and no broadcast.
                return;
            }
        }
    }
    
    /**
     * Action and broadcast names begin with this prefix, but extra keys use a different one.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.";
    }
    
    static Intent createLoadIntent(Context context, String filename)
    {
        // Max age 0 switches off the age check, so the stored playlist loads however old it is.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.LOAD", null, context, Radio251814_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Works from any ContextWrapper in the app without the service running and returns UNKNOWN
     * when nothing was stored; a stored name that isn't a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return defaultStatus;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True for LOADING and also for EXPANDING.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Replaces the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here on the main thread because onHandleIntent runs queued intents one at a time
        // and would see the CANCEL only after the current work ended. The intent still goes to
        // super and is queued, where onHandleIntent ignores it.
        if(intent != null && "com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Stored in the field before reading starts so a cancel from another thread can mark it.
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader newLoader = loader;
        Playlist playlist = null;
        if(newLoader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // Taken before load, so time spent reading does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // age of the stored playlist
                    long ageMillis = now - loader.timestamp;
                    // Example: max age 86400000 and a timestamp 25 hours old give ageMillis
                    // 90000000, which is over the limit, so STALE is set and null returned without
                    // building the playlist. A timestamp in the future gives a negative age and is
                    // stale too; a max age of 0 or less skips the check.
                    if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled read returns null without changing status; an invalid one sets
                // ERROR_LOADING.
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                // Caught ahead of IOException because it is a subclass; a missing file gives
                // NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, null filename or empty filename skips the write and falls through to
        // ERROR_SAVING and an error broadcast; an IOException ends the same way.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while status is SAVING lets onDestroy leave this save alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field serves broadcasts from this instance; the preference serves readStatus in
        // other components.
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }
    
    private void saveStatusPref(String keyName, PlaylistStatus statusValue)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(keyName, statusValue.name());
                // commit writes synchronously on the worker thread, so a readStatus right after
                // setStatus sees the new value.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the status at the time of the call, so each caller sets the error status first.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        // Only the filename is sent; receivers can read the saved playlist through
        // getCurrentPlaylist.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
