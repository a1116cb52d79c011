/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a new playlist from the loaded one plus four string-array resources, and SAVE
 * writes the loaded playlist to a file. Each step records progress through setStatus, which keeps
 * the status in a field, used for broadcast extras, and in private SharedPreferences, which the
 * static readStatus helpers read from other components. Results reach other components as local
 * broadcasts and through the static loadedPlaylist, which EXPAND and SAVE take as input. CANCEL is
 * acted on in onStartCommand on the main thread, which flags and cancels the loader or builder the
 * worker is using.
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
 * Intents are handled one at a time on a single worker thread, so LOAD, EXPAND and SAVE do not
 * overlap within one instance; onStartCommand and onDestroy reach the volatile fields from the
 * main thread.
 */
public class Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager extends IntentService {

    /**
     * Builder of the current EXPAND, kept in a field so a CANCEL or onDestroy on the main thread
     * can reach it and call cancel().
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Last status set by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast report
     * this value, so it must be set before they are sent.
     */
    private volatile  PlaylistStatus  status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a CANCEL and read on the worker thread, hence volatile; LOAD
     * checks it after loading and EXPAND before building.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current LOAD or SAVE, replaced on each call; onStartCommand and onDestroy mark
     * it CANCELLED by writing its state field directly.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Obtained in onCreate, which runs before any intent is delivered, so every broadcast method
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance and is shared with callers of getLoadedPlaylist
     * and setLoadedPlaylist; LOAD and EXPAND replace it, EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    public Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager() {
        super("Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager");
    }


    // Builds an intent that loads the given playlist file without checking its age.
    static Intent createLoadIntent(Context context, String filename){

        // Must match the LOAD action compared in onHandleIntent, since intents are dispatched by
        // comparing action strings.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.action.LOAD", null,context, Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",filename);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS",(long) 0);
        return intent;

    }

    // returns null if not loaded.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the loader reports cancelled without
        // throwing, the status stays as the caller left it.
        Playlist pl = null;

        // Stored in the field before load() so a CANCEL arriving during loading marks this loader
        // and the isCancelled checks see it.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) return pl;
        try {
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                long lastLoaded = playlistFile.timestamp;
                boolean ok = true;
                // Example: with the default max age of 86,400,000 ms, a file stamped 3,600,000 ms
                // ago is FRESH, one stamped 90,000,000 ms ago is STALE, and a timestamp later than
                // now gives a negative age, also STALE.
                long age = now - lastLoaded;
                // a max age of 0 or less disables the age check
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) ok = false;
                if (ok) {
                    pl = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for
                    // cancellation or sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(pl);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);


        } catch (FileNotFoundException e) {
            // Caught ahead of IOException, its superclass, so a missing file is reported as
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences settings;
        // Same preferences file and "STATUS" key that writeStatus uses through setStatus; the key
        // is absent until the first setStatus, giving UNKNOWN.
        settings = contextWrapper.getSharedPreferences("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if (settings != null && settings.contains("STATUS")) {
            // The stored string must name a PlaylistStatus constant, as writeStatus stores
            // value.name(); valueOf throws IllegalArgumentException for any other string.
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;

    }

    /**
     * The action and broadcast action strings of this class start with this prefix; the extra keys
     * use a different prefix and do not.
     */
    public static String getActionPrefix () {
        return "com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.";
    }


    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents read.
     */
    static void setLoadedPlaylist(Playlist pl){
        loadedPlaylist = pl;
    }

    private void savePlaylist(Playlist pl, String filename) {

        // A null playlist, null filename or empty filename skips saving and falls through to
        // ERROR_SAVING below.
        if (pl!= null && filename != null && !"".equals(filename)){

            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(pl);
            if (playlistFile == null) return;
            try {

                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);


                // Returning here skips the error path, which is reached only after invalid
                // arguments or an IOException from save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }


    /**
     * The field and the stored copy change together; other components see only the stored copy,
     * through readStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatus("STATUS", playlistStatus);
    }



    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }


    private void writeStatus(String key, PlaylistStatus value){
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = getSharedPreferences("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the status field, so every caller calls setStatus first; receivers learn from
        // it which error or cancelled state occurred.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null){
            intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }




    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, so it answers with whatever the service last wrote, even when
        // no instance is running.
        return readStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here too, so during an expand isLoading, isSaving and isExpanding all
        // return true.
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
            super.onCreate();
            broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A loader busy SAVING is left alone so a save in progress is not marked cancelled; any
        // other running or pending loader gets CANCELLED written straight into its state.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }



    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
                // Without the extra the max age is 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // createLoadIntent passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // With a null filename the error broadcast carries no FILENAME extra, since
                // broadcastError adds it only when not null.
                if (filename== null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so even a playlist that loaded and
                // was already passed to AudioService ends as CANCELLED_LOADING, with no
                // PLAYLIST_LOADED broadcast and loadedPlaylist unchanged. The playlistExpander
                // term sees any builder left from an earlier EXPAND in this instance.
                if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null) {
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before sendBroadcast so a receiver calling getLoadedPlaylist gets
                        // this playlist.
                        loadedPlaylist = pl;

                        broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the id and metadata come from one playlist even if
                // setLoadedPlaylist replaces the static during the build.
                Playlist beforePlaylist = loadedPlaylist;
                if (beforePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String beforePlaylistId = beforePlaylist.id;
                Playlist pl = null;


                // A missing extra gives 0, which is not a valid resource id, so getStringArray
                // below would throw Resources.NotFoundException; callers must supply all four
                // array ids.
                int filesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);


                String outputFileName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
                // A missing FILENAME gives null, which passes the empty-string check; saving then
                // rests on the SAVE_AFTER_EXPANDING flag alone, and savePlaylist reports
                // ERROR_SAVING for the null name.
                boolean saveAfterExpanding = (!"".equals(outputFileName)
                        && intent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (cancelled) {
                    // no playlist is built
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, beforePlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the id and name of the one it expands, so
                        // PLAYLIST_EXPANDED carries the same id as before.
                        playlistExpander = new Playlist.PlaylistBuilder(beforePlaylist.id,beforePlaylist.name);

                        if (playlistExpander != null) {


                            String[] rawFiles = res.getStringArray(filesResId);

                            String[] rawTitles = res.getStringArray(titlesResId);

                            String[] rawDescriptions = res.getStringArray(descriptionsResId);

                            String[] rawTrackTypes = res.getStringArray(trackTypesResId);


                            // inherit the file name and other meta data from the parent playlist
                            playlistExpander.link = beforePlaylist.link;
                            playlistExpander.author = beforePlaylist.author;
                            playlistExpander.description = beforePlaylist.description;
                            playlistExpander.imageUrl = beforePlaylist.imageUrl;

                            pl = playlistExpander.addTracks(rawFiles, rawTitles, rawDescriptions, rawTrackTypes).build();

                        }
                    }
                }

                // A cancel that reached the builder wins over its result: the expanded playlist is
                // dropped and loadedPlaylist keeps the old one.
                if (playlistExpander != null  && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, beforePlaylistId);
                    return;
                }
                if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before loadedPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(pl);


                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced after AudioService is told and before the broadcast, so
                        // receivers of PLAYLIST_EXPANDED read the new playlist.
                        loadedPlaylist = pl;

                        broadcastIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers get that
                    // first and then PLAYLIST_SAVED or an error broadcast.
                    if (saveAfterExpanding) {

                        savePlaylist(pl, outputFileName);

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, beforePlaylistId);

                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                String filename  = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
                // Saves the static loadedPlaylist; with none loaded, savePlaylist ends in
                // ERROR_SAVING and an error broadcast carrying the filename.
                savePlaylist(loadedPlaylist, filename);

            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread ahead of the worker queue, so a CANCEL takes effect while an
        // earlier LOAD or EXPAND is still running instead of waiting behind it.
        if (intent != null && "com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null){
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent,flags,startId);

    }
}
