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
 * IntentService runs onHandleIntent one intent at a time on a worker thread, while onStartCommand
 * and onDestroy run on the main thread. That is why the fields shared between them are volatile.
 */
public class Radio251814_PlaylistManager extends IntentService
{
    private volatile boolean cancelled;
    
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Static, so the playlist outlives a single service instance and other classes can read it
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio251814_PlaylistManager()
    {
        super("Radio251814_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader holds the playlist being written, so it is not marked
        // cancelled. A load or an expand is cancelled.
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
    protected void onHandleIntent(android.content.Intent intent)
    {
        // A null intent does nothing.
        while(intent == null) 
        {
            return;
        }
        String s = intent.getAction();
        if("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.LOAD".equals(s))
        {
            String s1;
            long l;
            Playlist playlist;
            setStatus(PlaylistStatus.LOADING);
            s1 = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms (24 hours). A value of 0 or less turns the age check off.
            l = intent.getLongExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(s1 == null || "".equals(s1))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s1, null);
                return;
            }
            playlist = loadPlaylist(s1, l);
            // A CANCEL from onStartCommand or a cancelled loader or expander wins over any result,
            // even a loaded playlist.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(s1, null);
                return;
            }
            // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            if(playlist == null)
            {
                intent = new android.content.Intent();
                intent.setAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
                intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", s1);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            if(playlist != null)
            {
                intent = new android.content.Intent();
                intent.setAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent.addCategory("android.intent.category.DEFAULT");
                // Stored before the broadcast so receivers can fetch it with getCurrentPlaylist.
                currentPlaylist = playlist;
                intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", s1);
                intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(intent);
                return;
            }
        } else
        {
            if("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.EXPAND".equals(s))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist1 = currentPlaylist;
                if(playlist1 == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String s2 = playlist1.id;
                // All four resource ids must be supplied. Resources.getStringArray throws
                // NotFoundException for the default 0.
                int i = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
                int j = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
                int k = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int l1 = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String s3 = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
                boolean flag;
                Playlist playlist2;
                // A null filename still reads the save flag. savePlaylist then rejects it and
                // broadcasts ERROR_SAVING.
                if(!"".equals(s3))
                {
                    flag = intent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else
                {
                    flag = false;
                }
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist1.id);
                    return;
                } else if(playlist1 != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        expander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.name);
                        if(expander != null)
                        {
                            String as[] = resources.getStringArray(i);
                            String as1[] = resources.getStringArray(j);
                            String as2[] = resources.getStringArray(k);
                            String as3[] = resources.getStringArray(l1);
                            Playlist.PlaylistBuilder expander1 = expander;
                            expander1.description = playlist1.description;
                            expander1.link = playlist1.link;
                            expander1.author = playlist1.author;
                            expander1.imageUrl = playlist1.imageUrl;
                            playlist2 = expander1.addTracks(as, as1, as2, as3).build();
                        } else
                        {
                            playlist2 = null;
                        }
                    } else
                    {
                        playlist2 = null;
                    }
                } else
                {
                    playlist2 = null;
                }
                // Checked after building, so a cancel that arrives mid-expansion discards the
                // result.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, s2);
                    return;
                }
                if(playlist2 != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist2);
                    if(playlist2 != null)
                    {
                        intent = new android.content.Intent();
                        intent.setAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the current one before receivers are
                        // told.
                        currentPlaylist = playlist2;
                        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                    // Saving happens only after the EXPANDED broadcast, so listeners see the
                    // expansion even if the save fails.
                    if(flag)
                    {
                        savePlaylist(playlist2, s3);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, s2);
                    return;
                }
            } else
            {
                if("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.SAVE".equals(s))
                {
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME"));
                    return;
                }
                // cancelling is handled in onStartCommand
                "com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.CANCEL".equals(s);
                return;
            }
        }
    }
    
    public static String getActionPrefix()
    {
        // Shared prefix of every action and broadcast name this service uses.
        return "com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.";
    }
    
    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.LOAD", null, context, Radio251814_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", s);
        // Max age 0 disables the staleness check, so a playlist of any age loads.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Status is kept in private SharedPreferences so other components can query it without binding
     * to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus1 = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager", 0);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            // Only setStatus writes this key, always with an enum name(), so valueOf gets a known
            // constant.
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus1;
    }
    
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        // EXPANDING counts as loading.
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        // EXPANDING also counts as saving, since an expand can end in a save.
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    @Override
    public int onStartCommand(android.content.Intent intent, int i, int j)
    {
        // Runs on the main thread, so a CANCEL takes effect at once instead of waiting behind
        // queued work in onHandleIntent.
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
        // The CANCEL intent is still queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, i, j);
    }
    
    private Playlist loadPlaylist(String s, long l)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader storage = loader;
        Playlist playlist = null;
        if(storage != null)
        {
            PlaylistStatus playliststatus;
            try
            {
                // Time is taken before the read, so the age is measured from when loading started.
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // age of the stored playlist
                    long l2 = l1 - loader.timestamp;
                    // A negative age (timestamp in the future) counts as stale too. For example,
                    // with max 86400000 and a file saved 90000000 ms ago, age exceeds max and the
                    // result is STALE.
                    if(l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled read returns null without changing status; an invalid one sets
                // ERROR_LOADING.
                return playlist;
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playliststatus);
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String s)
    {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
        if(playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(s);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }
    
    private void setStatus(PlaylistStatus playliststatus)
    {
        // The in-memory status is updated first. Broadcasts read this field for their STATUS
        // extra.
        status = playliststatus;
        saveStatusPref("STATUS", playliststatus);
    }
    
    private void saveStatusPref(String s, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager", 0);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(s, playliststatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String s, String s1)
    {
        android.content.Intent intent = new Intent();
        intent.setAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // STATUS is always present. FILENAME and PLAYLIST_ID are added only when known.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
        {
            intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", s);
        }
        if(s1 != null)
        {
            intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String s)
    {
        android.content.Intent intent = new Intent();
        intent.setAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", s);
        broadcastManager.sendBroadcast(intent);
    }
}
