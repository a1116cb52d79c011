/*
 * Runs playlist jobs (load, expand, save) one intent at a time on the worker thread of an
 * IntentService, while onStartCommand handles cancellation requests on the main thread. Each step
 * records a PlaylistStatus both in a field and in private shared preferences. The static helpers
 * can therefore report the last status from any ContextWrapper without reaching a service
 * instance. A loaded or expanded playlist is kept in a static field that is shared with the static
 * getters and with later EXPAND and SAVE intents. Outcomes are reported through local broadcasts
 * whose actions share the prefix that getActionPrefix returns.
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
 * Loads, expands and saves playlists in the background and broadcasts the results.
 */
public class Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager extends IntentService {

    /**
     * Stores display playlist
     */
    private static Playlist currentPlaylist;
    /**
     * Status of manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when cancellation of this service has been requested
     */
    private volatile boolean cancelled;
    /**
     * Loads and saves playlists
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expands the current playlist
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Used to send broadcasts
     */
    private LocalBroadcastManager broadcaster;


    /**
     * Takes no arguments, so the system can create the service from an Intent.
     */
    public Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager() {
        // The string names the worker thread that the IntentService runs onHandleIntent on.
        super("Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager");
    }


    /**
     * The status is kept in memory for broadcastError and onDestroy, and is also written under the
     * key "STATUS" so that getStatus can read it later from another context.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        persistStatus ("STATUS", status);
    }


    /**
     * Loads the current playlist
     * @param filename
     * @param maxAgeMilliSecs - if > 0, playlist will only be loaded if it's age is not more than num
     * of milliseconds specified;
     *                        otherwise its age is not checked
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs ) {

        // result stays null unless the file loaded, was not cancelled or failed, and passed the
        // age check.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long timeNow = System.currentTimeMillis();
                /*
                 * Load the current playlist
                 */
                loader.load(this, filename);

                // If the loader was cancelled but did not fail, the status is left as it was
                // (LOADING, set by onHandleIntent); the cancellation check in onHandleIntent then
                // turns it into CANCELLED_LOADING.
                if(loader.isCancelled() || loader.hasFailed()) {
                    // Leave result for now as unable to retrieve
                    if(loader.hasFailed()) {
                        setStatus (PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // See how old the playlist is
                    long playlistAge = timeNow - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale. For
                    // example, with maxAgeMilliSecs 86400000 and a playlist saved 90000000 ms ago,
                    // the age exceeds the limit, so STALE is recorded and null is returned. A
                    // maxAgeMilliSecs of 0 skips the check entirely.
                    if(maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        setStatus (PlaylistStatus.STALE);
                        return result;
                    }
                    // The status becomes FRESH even if getPlaylist returns null, so onHandleIntent
                    // then sends PLAYLIST_NOT_LOADED carrying the status FRESH.
                    result = loader.getPlaylist (this);
                    setStatus (PlaylistStatus.FRESH);
                    // NB - result may be null at this point...
                    AudioService.onPlaylistLoaded (result);
                }
            }

            catch(FileNotFoundException fnf) {
                // A missing file is told apart from other read errors so that receivers of
                // PLAYLIST_NOT_LOADED can see NOT_FOUND in the status extra.
                setStatus (PlaylistStatus.NOT_FOUND);
            }

            catch (IOException io) {
                io.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }

        }

        return result;
    }


    /**
     * Returns the prefix that every action string used by this service starts with, so callers can
     * build or match those actions.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.";
    }


    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }


    /**
     * Sends a 'playlist saved' broadcast
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        // The filename extra lets receivers match the broadcast to the save they asked for.
        Intent intPlaylistAvailable = new Intent ();
        intPlaylistAvailable.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intPlaylistAvailable.addCategory(Intent.CATEGORY_DEFAULT);
        intPlaylistAvailable.putExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intPlaylistAvailable);
    }


    /**
     * Persists a status under the given key in shared preferences
     * @param key
     * @param status
     */
    private void persistStatus (String key, PlaylistStatus status) {
        // The preference file is opened with the same name that getStatus reads, so both sides
        // must keep the name and the "STATUS" key in step.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                edit.commit();
            }
        }
    }


    /**
     * Saves a playlist using the PlaylistLoader
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to the
        // ERROR_SAVING path below.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus (PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save (this, filename);
                    setStatus (PlaylistStatus.SAVED);

                    // Inform receivers that playlist has been saved
                    broadcastPlaylistSaved(filename);

                    // Returning here keeps a successful save from reaching the error status and
                    // broadcast after the block.
                    return;
                }

                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This is reached on bad input and on an IOException from save alike; the error broadcast
        // carries the filename as given, which may be null.
        setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Sends an error broadcast
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra reads the current field, so callers set the error status before calling
        // this method.
        Intent intPlaylistNotLoaded = new Intent ();
        intPlaylistNotLoaded.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.ERROR");
        intPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        intPlaylistNotLoaded.putExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
        // Extras are added only when present, so receivers must allow for either the filename or
        // the playlist id to be absent.
        if(filename != null) {
            intPlaylistNotLoaded.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intPlaylistNotLoaded.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast (intPlaylistNotLoaded);

    }


    /**
     * Gets last saved status from shared preferences
     * @param context
     * @return
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // If nothing has been stored yet, the result is UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            // The stored string always comes from a PlaylistStatus name() in persistStatus, so
            // valueOf maps it back to the same constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    /**
     * Returns the last playlist stored by a load, an expansion or setCurrentPlaylist, or null if
     * none has been stored yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Both helpers read the persisted status, not the instance field, so they work without a
     * running service but only reflect the last step written.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus (context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus (context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper context) {
        return getStatus (context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Builds an explicit LOAD intent for this service.
     */
    static Intent newLoadIntent(Context context,
                                              String filename) {
        Intent intent = new Intent ("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.action.LOAD",
                null, context, Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the age check in loadPlaylist. An intent without this extra
        // falls back to a one-day limit in onHandleIntent.
        intent.putExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    @Override
    public void onCreate() {
        // broadcaster must be set here, before any intent is handled, because every broadcast
        // method uses it.
        super.onCreate();
        // Initialise broadcaster
	    broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Flag up cancellation of loading if not saving file
        if(status != PlaylistStatus.SAVING) {
            // A loader that is saving is left alone, so a save is not marked cancelled part-way
            // through. A loader that is pending or running is marked cancelled so the LOAD path
            // can detect it.
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel any expansion in progress
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // The superclass is called last, after the loader and expander flags have been set.
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent, and such an intent is ignored.
        if(intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            final String filename;
            // LOAD sets LOADING first, so any failure below overwrites it with a more specific
            // status.
            if("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.action.LOAD".equals (action)) {
                setStatus (PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is one day; newLoadIntent always
                // passes 0 to turn the check off.
                final long maxAgeMilliSecs = intent.getLongExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Ensure filename is specified
                if(filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns null on every outcome except a successful fresh
                    // load.
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Stop if loading or expanding was cancelled...
                    if(cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Cancellation can come from the flag set in onStartCommand or from a
                        // loader or expander marked cancelled on the main thread. It takes
                        // priority over the load result, so nothing loaded is stored or broadcast.
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                        return;
                    }

                    // Only broadcast the playlist if it was loaded successfully
                    if(playlist != null) {
                        if(playlist != null) {
                            // Notify receiver that new list is ready for use
                            Intent intPlaylistAvailable = new Intent ();
                            intPlaylistAvailable.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intPlaylistAvailable.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // that calls getCurrentPlaylist sees the new list.
                            currentPlaylist = playlist;
                            intPlaylistAvailable.putExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
                            intPlaylistAvailable.putExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(intPlaylistAvailable);
                        }
                        return;
                    }

                    // load failed - wait for user request to load list
                    Intent intPlaylistNotLoaded = new Intent ();
                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // for an old file or NOT_FOUND for a missing one.
                    intPlaylistNotLoaded.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Inform listener of the current playlist download status...
                    intPlaylistNotLoaded.putExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS", status.name());
                    intPlaylistNotLoaded.putExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intPlaylistNotLoaded);

                }
                else {
                    // An empty or missing filename is reported as a loading error without touching
                    // the loader.
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }
            }
            else {
                if("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus (PlaylistStatus.EXPANDING);

                    // Get a reference to the current playlist
                    Playlist currentPlaylist = getCurrentPlaylist();
                    // Expansion needs a playlist already stored by a load or by
                    // setCurrentPlaylist; without one, the error broadcast below carries neither
                    // filename nor id.
                    if(currentPlaylist != null) {
                        final String playlistId = currentPlaylist.id;

                        // Each extra is a string-array resource id and defaults to 0, so a caller
                        // must supply all four for getStringArray to find them.
                        int urlsResId = intent.getIntExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descsResId = intent.getIntExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int typesResId = intent.getIntExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        filename = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME");
                        // The save flag is dropped only for an empty filename. A null filename
                        // with the flag set still reaches savePlaylist, which then reports
                        // ERROR_SAVING.
                        boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                        // Expand the current playlist
                        if(cancelled) {
                            // The playlist id is captured before this check, so the cancellation
                            // broadcast can still name the playlist.
                            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                            playlist = null;
                            broadcastError (null, playlistId);
                            return;
                        }
                        else {

                            Resources res;
                            if((res = getResources()) != null) {

                                // The builder is seeded with the current playlist's id and name.
                                // It is stored in a field so onStartCommand or onDestroy can
                                // cancel it during addTracks or build.
                                expander = new Playlist.PlaylistBuilder (currentPlaylist.id, currentPlaylist.name);
                                playlist = null;

                                // Get info from resources
                                if(expander != null) {

                                    String[] urls = res.getStringArray (urlsResId);
                                    String[] titles = res.getStringArray (titlesResId);
                                    String[] descs = res.getStringArray (descsResId);
                                    String[] types = res.getStringArray (typesResId);

                                    // Assign details from current playlist...
                                    expander.description = currentPlaylist.description;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.link = currentPlaylist.link;
                                    expander.author = currentPlaylist.author;

                                    // Build the playlist
                                    playlist = expander.addTracks(urls, titles, descs, types).build();
                                }
                            }

                            else {
                                playlist = null;
                            }
                        }

                        // Cancel expansion if required
                        if(expander != null && expander.isCancelled()) {
                            // A cancel that arrives while the builder is running is checked here,
                            // so a cancelled expansion is neither stored nor saved.
                            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError (null, playlistId);
                            return;
                        }

                        if(playlist != null) {
                            // AudioService is updated before the broadcast, so player state
                            // already holds the expanded list when receivers react.
                            setStatus (PlaylistStatus.EXPANDED);

                            // Ensure current player info has been updated with expanded version
                            AudioService.onPlaylistExpanded (playlist);

                            if(playlist != null) {
                                // Notify receiver that new list is ready for use
                                Intent intPlaylistAvailable = new Intent ();
                                intPlaylistAvailable.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intPlaylistAvailable.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded list becomes the shared current playlist, so a
                                // later SAVE intent writes this version.
                                Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.currentPlaylist = playlist;
                                intPlaylistAvailable.putExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(intPlaylistAvailable);
                            }

                            // Save if required
                            if(saveAfterExpansion) {
                                // Saving runs after the expanded broadcast, so receivers get
                                // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                                savePlaylist(playlist, filename);
                            }

                        }

                        else {
                            // Reached when getResources returned null or build produced no
                            // playlist.
                            setStatus (PlaylistStatus.ERROR_EXPANDING);
                            broadcastError (null, playlistId);
                        }

                    }
                    else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, null);
                    }
                }
                else {
                    if("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.action.SAVE".equals(action)) {
                        setStatus (PlaylistStatus.SAVING);
                        // This saves the shared static playlist, not one passed in the intent;
                        // savePlaylist sets SAVING again and reports its own outcome.
                        savePlaylist(currentPlaylist, intent.getStringExtra ("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME"));
                    }
                    else {
                        // CANCEL is acted on in onStartCommand, so by the time it reaches this
                        // queue there is nothing left to do.
                        if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.action.CANCEL".equals(action)) {
                            // Cancellation is handled in onStartCommand
                        }
                    }
                }
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread,
        // which is why the flag and the loader and expander fields are volatile.
        if(intent != null && "com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels any expander that is still pending
            // or running.
            stopSelf();
        }
        // The superclass still queues the intent, including a CANCEL one, so it later reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
