/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with downloads tracked by a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays or asks Radio262870_PlaylistManager for it, and the manager's broadcasts then
 * hand the playlist to PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers; onStop saves, unbinds and unregisters them. Commands leave as startService intents,
 * and state, position and title broadcasts come back, applied only while the service holds this
 * screen's playlist. Track info is fetched behind progress dialog 3 and shown in dialog 2 from
 * fields that survive recreation.
 */
package com.mivorio.dev513556.app519050;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * User actions on the control buttons, on the list rows and on the row context menus arrive at
 * onClick, onItemClick and onContextItemSelected of this class.
 */
public class Radio262870
    extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Background task that brings the cache states of the playlist items in line
     * with the files on disk and with the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the code that creates the task, before execute(); doInBackground and
         * onPostExecute reach the playlist, both services and the list only through it, so it must
         * be set before the task runs.
         */
        Radio262870 activity;

        /**
         * Walks the playlist items and returns true if any cache entry was changed, so
         * onPostExecute refreshes the list once. With a bound audio service it also gives the
         * service's current item its PLAYING, STREAMING or PAUSED state and stops entries left
         * playing elsewhere. Without one it only reconciles saved and downloaded entries with the
         * files on disk. The loop checks isCancelled() on each pass, so onStop's cancel ends it
         * early.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            int len;
            // Read once into locals, so the whole pass uses the same service instances even if the
            // fields change meanwhile.
            final AudioCacheService cache = activity.cacheService;

            // Without a playlist or a bound cache service nothing is examined and false is
            // returned.
            if (currentPlaylist != null && cache != null) {
                // Queued downloads are started again only while NetworkState reports a connection.
                boolean mobileOk = NetworkState.isConnected();

                final AudioService service = activity.audioService;
                if (service != null) {
                    // When the service plays another playlist, pendingItem is the empty item, and
                    // any PLAYING or STREAMING entry of this playlist is set to STOPPED below
                    // whatever pendingItem holds.
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    AudioItem pendingItem = isCurrentPlaylist
                        ? service.getCurrentItem() : AudioItem.empty();

                    len = currentPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) continue;

                        final String itemUri = item.uri;
                        boolean isPendingItem = item.matches(pendingItem);

                        // Only items that already have a cache entry are reconciled here; items
                        // without one can still receive the playback state further down.
                        if (cache.contains(itemUri)) {
                            CacheItem cacheItem = cache.getCacheItem(itemUri);
                            if (cacheItem.cached) {
                                // should be a saved file
                                if (!cachedFileExists(cache, cacheItem.fileName)) {
                                    // A saved entry is demoted when its file is gone.
                                    cache.setCached(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // file has been downloaded
                                if (cachedFileExists(cache, cacheItem.fileName)) {
                                    // A finished download becomes saved only with the file
                                    // present; otherwise the entry drops back to NONE. Either
                                    // outcome counts as a change.
                                    cache.setCached(itemUri, true);
                                } else {
                                    cache.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED item is handed back to queueDownload while online, but only
                            // if it is remote and not a live stream; live streams are skipped.
                            if (mobileOk && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cache.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!isCurrentPlaylist || !isPendingItem)) {
                                // Example: an entry left PLAYING from an earlier session, whose
                                // item is not the service's current one, becomes STOPPED and marks
                                // the list as changed.
                                cache.setState(itemUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while the service
                        // plays, PAUSED while paused, and is left as it is otherwise, such as when
                        // the service is stopped.
                        if (isCurrentPlaylist && isPendingItem) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    cache.setState(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setState(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (service.isPaused()) {
                                cache.setState(itemUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // do cleanup only
                    len = currentPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) continue;

                        final String itemUri = item.uri;
                        if (cache.contains(itemUri)) {
                            CacheItem cacheItem = cache.getCacheItem(itemUri);
                            // Same file checks as the branch above, written with continue so that
                            // only an actual demotion or promotion reaches changed = true.
                            if (cacheItem.cached) {
                                // should be a saved file
                                if (cachedFileExists(cache, cacheItem.fileName)) {
                                    continue;
                                }
                                cache.setCached(itemUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // file has been downloaded
                                if (cachedFileExists(cache, cacheItem.fileName)) {
                                    cache.setCached(itemUri, true);
                                } else {
                                    cache.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Returns true only for a non-empty file name whose path, as built by the cache service's
         * getCachePath, exists on disk; a null cache or name gives false.
         */
        private boolean cachedFileExists(AudioCacheService cache, String filename) {
            if (cache == null || filename == null || filename.length() == 0) return false;

            File file = new File(cache.getCachePath(filename));
            return file.exists();
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list untouched; otherwise one notifyDataSetChanged on
            // the main thread covers all entries changed in the background.
            if (isCancelled()) return;
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
      * Listener class for audio service messages.
      */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist is this screen's playlist,
            // so playback started from another screen does not alter these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                final String extraString = "com.mivorio.dev513556.app519050.extra.STATE";
                String stateEx = intent.getStringExtra(extraString);
                final String playerExtra = "com.mivorio.dev513556.app519050.extra.PLAYER_TYPE";
                intent.getIntExtra(playerExtra, 0);

                // The state extra must hold a PlaybackState constant name; valueOf turns it into
                // the enum, and a missing or unknown name throws.
                switch (AudioService.PlaybackState.valueOf(stateEx)) {
                    // Playing resyncs title, time and the progress updates, shows the pause
                    // button, and stops any pause blinking with the time left visible.
                    case Playing:
                    {
                        syncPlaybackUi();
                        updateControlButtons(true);
                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and blinks the time display until a Playing,
                    // Stopped or Preparing broadcast or onStop stops it.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped resets the seek bar and time to zero, shows the play button, and
                    // clears the title unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Preparing shows the new now-playing text and the pause button before audio
                    // starts, and zeroes the position display.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                }
                // The rows are rebound after any state change so they reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra goes straight to the seek bar progress and through
                // TimeFormatter to the time text; a missing extra counts as 0.
                int dispTime = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(dispTime);
                    setTimeText(TimeFormatter.format(dispTime));
                } else {
                    setTimeText(TimeFormatter.format(dispTime));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extraString = "com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT";
                String npText = intent.getStringExtra(extraString);
                // An empty or missing text shows the no-track string; a stopped service with a
                // real title on screen clears the title instead of showing a stale one.
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                    npText = "";
                }
                setTitleText(npText);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message changes nothing.
                String errorText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    /**
     * Listener class for audio cache service messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {}
    }

    /**
     * Receives the broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent ends up true when the service has no playlist or one that is the same
                // as the current field, and false when no service is bound or it plays another
                // playlist.
                boolean isCurrent = false;
                if (audioService != null) {
                    isCurrent = true;
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isCurrent = true;
                    } else {
                        isCurrent = false;
                    }
                }
                // Loaded lists start with the saved repeat mode, else off, and the shuffle mode
                // from getPlaybackShuffleMode, whatever the file held.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode currentShuffleMode = getPlaybackShuffleMode();

                // load playlist from file
                Playlist loadedPlaylist = Radio262870_PlaylistManager.getLoadedPlaylist();
                // A null loaded playlist leaves the screen and the service as they were.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    setPlaylistFromManager(playlist);

                    refreshPlaylistAdapter();

                    // The playlist is written back to file right after it is shown, which also
                    // reinstalls it as the manager's loaded playlist.
                    savePlaylistToFile();

                    if (isCurrent) {
                        // playlist is already active, update the audio service then force refresh
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();

                    // If the service is paused on this playlist, the time display starts blinking
                    // as it would on a Paused broadcast.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved file the default playlist is built from resources, which starts
                // an expansion request and shows the refresh progress.
                loadDefaultPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except the result is not saved from here, since
                // the expand request already asked the manager to save after expanding, and the
                // refresh progress is hidden whether or not a playlist came back.
                boolean isCurrent = false;
                if (audioService != null) {
                    isCurrent = true;
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isCurrent = true;
                    } else {
                        isCurrent = false;
                    }
                }
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode currentShuffleMode = getPlaybackShuffleMode();

                Playlist loadedPlaylist = Radio262870_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshPlaylistAdapter();

                    if (isCurrent) {
                        // playlist is already active, update the audio service then force refresh
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // file saved
            } else if ("com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String extraName = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
                String resultStr = intent.getStringExtra(extraName);
                if (resultStr != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, hiding the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(resultStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both are received and
     * neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Keeps the item whose stream info was requested so the result can be shown against it; a
     * successful result goes to showTrackInfo.
     */
    private class StreamInfoListener implements StreamInfoTask.DownloadListener {
        private AudioItem audioItem;
        Radio262870 activity;

        StreamInfoListener(Radio262870 host, AudioItem item) {
            this.activity = host;
            this.audioItem = item;
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            activity.showTrackInfo(audioItem, streamInfo);
        }

        @Override
        public void onError(String html, int errorCode) {
            // As Radio262870DownloadListener: only error codes -3 and -1 keep the html on the activity.
            if (errorCode == -3 || errorCode == -1) {
                activity.lastBadHtml = html;
            }
        }
    }


    /**
     * Turns a track metadata result into the track info dialog. It clears infoTask and pendingItem
     * first, so onSaveInstanceState no longer records a request in progress, then posts the dialog
     * work to the activity's handler, created on the main thread, whichever thread delivers the
     * callback.
     */
    private class TrackInfoListener implements TrackInfoCallback {
        private AudioItem audioItem;
        Radio262870 activity;

        TrackInfoListener(Radio262870 host, AudioItem item) {
            this.activity = host;
            audioItem = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo metadata) {
            activity.infoTask = null;
            activity.pendingItem = null;
            if (activity.handler == null) {
                return;
            }
            // A null result falls back to the title-and-description view built by
            // AssetErrorRunnable.
            if (metadata == null) {
                activity.handler.post(new AssetErrorRunnable(activity, audioItem));
                return;
            }
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog; it is removed before dialog 2 is shown with
                    // the new fields, and trackInfoScrollY is zeroed so the description starts at
                    // the top.
                    activity.removeDialog(3);
                    activity.trackInfoTitle = audioItem.title;
                    activity.trackInfoAlbum = metadata.album;
                    activity.trackInfoArtist = metadata.artist;
                    activity.trackInfoYear = metadata.year;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = audioItem.description;

                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                }
            });
        }
    }

    /**
     * Shows the track info dialog with only the item's title and description, clearing artist,
     * album, year and stream text left over from an earlier item.
     */
    private class AssetErrorRunnable implements Runnable {
        private AudioItem audioItem;
        Radio262870 activity;

        AssetErrorRunnable(Radio262870 host, AudioItem item) {
            this.activity = host;
            audioItem = item;
        }

        @Override
        public void run() {
            activity.removeDialog(3);

            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Removes the progress dialog; posted when dialog 3 is prepared with no pending item.
     */
    private class ClearTrackInfoRunnable implements Runnable {
        Radio262870 activity;

        ClearTrackInfoRunnable(Radio262870 host) {
            this.activity = host;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * Station index used for the share fallback text; stays -1 until onCreate takes the default
     * index from StationNames.
     */
    int themeId = -1;
    /**
     * Pending sound request type, 1, 2 or 3 for ringtone, notification or alarm, or -1 when none;
     * the same number serves as the requestPermissions request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the item waiting for a permission result, or -1; cleared together with
     * permissionRequestCode.
     */
    private int pendingRingtoneType = -1;

    /**
     * Shared by all instances, so its reachability checks are not rebuilt per activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;
    private int toolbarColor;
    private String statusText;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while a bind of the cache service is in effect, so onStop knows to unbind; onStart
     * takes it from bindService's return value.
     */
    private boolean cacheBound;

    private Radio262870.CacheSyncTask cacheTask;
    private PlayerType streamType = PlayerType.STREAM;

    private View trackInfoView;
    /**
     * Text for dialog 2, filled by the info result callbacks and saved in onSaveInstanceState so
     * the dialog can be rebuilt after recreation; showingTrackInfo tells onPrepareDialog whether
     * to fill it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set from the context menu's track info entry and cleared
     * when a result, an error or a cancel arrives. It is saved so onCreate knows a request was in
     * flight.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask infoTask;
    private Toast toast = null;
    /**
     * Written by the info error callback and read on the main thread in hasNewHtml; volatile makes
     * the write visible across threads.
     */
    volatile String lastBadHtml;

    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private boolean playlistExpandable;
    /**
     * serviceBinding is true from a bindService call until onStop; together with serviceBound it
     * keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification and alarm menu entries, both when the context menu is built
     * and when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareable = true;
    private boolean shareActionEnabled = true;
    /**
     * When true, the first track is played once both the service and the playlist are ready; it is
     * reset after use.
     */
    private boolean playFirstOnStart;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private TrackInfoHolder pendingService;

    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Toggled by the blink runnable: the time view is shown when it is true and hidden when it is
     * false, and the flag flips after each tick.
     */
    private boolean titleVisible = false;
    /**
     * needsRefreshAction keeps the refresh menu item for expandable playlists; progressRunning
     * records a requested progress display that could not be shown yet because the menu did not
     * exist.
     */
    private boolean needsRefreshAction;
    private boolean progressRunning;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Track position from the launching intent's AutoPlayTrack extra, or -1; it is played once
     * both playlist and service are ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Before Android M writing system settings needs no runtime grant, so true is returned; from M
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true when no TelephonyManager is available or the device reports any phone type
     * other than NONE; only a device reporting no phone type gives false.
     */
    private boolean isNonGsmPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sound files need mounted external storage; any other storage state returns false.
     */
    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, progressRunning stays true and onCreateOptionsMenu calls this again once
     * refreshMenuItem exists.
     */
    private void showRefreshAction() {
        progressRunning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
    }

    /**
     * Collapses the progress view if the menu exists and clears the pending flag either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Brings title, time and buttons in line with the service, and does nothing unless the service
     * holds this playlist. While playing, progressUpdater is removed and posted again, so repeated
     * calls keep a single 1000 ms update chain.
     */
    private void syncPlaybackUi() {
        // check if this playlist, station, or item is playing
        if (audioService == null || !isCurrentPlaylistPlaying()) return;

        if (audioService.hasCurrentTrack()) {
            // the audio service is currently playing this station and item

            if (titleView == null) {
                // The title is fetched only when titleView is null, which playTrack and onStop
                // force, so a title already on screen is not overwritten on every sync.
                setTitleText(audioService.getNowPlayingText());
            }

            // A position of -1 means none is known and is shown as 0:00.
            int currentPos = audioService.getPosition();
            if (currentPos != -1) {
                setTimeText(TimeFormatter.format(currentPos));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        } else {
            // this audio service is not playing or it is not our station
            setTimeText("0:00");
        }

        updateControlButtons(audioService.isPlaying());
    }

    /**
     * Gives "radio_event": "Radio" lower-cased plus the suffix.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item. Example: title Song, artist Band, year 1999 and no album
     * give Song (Band, 1999). With a shareable URI a space and the URI follow. Without a title
     * only the URI is used, and a null item or one with neither title nor URI gives an empty
     * string.
     */
    private String describeTrack(AudioItem item) {
        String sourceText = "";
        // figure out what track to share
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String aboutTitle = trackTitle;

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean includeMeta = (trackArtist != null && trackArtist.length() > 0)
                    || (trackAlbum != null && trackAlbum.length() > 0)
                    || (trackYear != null && trackYear.length() > 0);

                if (includeMeta) {
                    aboutTitle += " (";
                    if ((trackArtist != null && trackArtist.length() > 0)) {
                        aboutTitle += trackArtist;
                        if ((trackAlbum != null && trackAlbum.length() > 0)
                            || (trackYear != null && trackYear.length() > 0)) {
                            aboutTitle += ", ";
                        }
                    }
                    if ((trackAlbum != null && trackAlbum.length() > 0)) {
                        aboutTitle += trackAlbum;
                        if ((trackYear != null && trackYear.length() > 0)) {
                            aboutTitle += ", ";
                        }
                    }
                    if ((trackYear != null && trackYear.length() > 0)) {
                        aboutTitle += trackYear;
                    }
                    aboutTitle += ")";
                }

                if (item.hasShareableUri()) {
                    if (aboutTitle.length() > 0) aboutTitle += " ";
                    sourceText = aboutTitle + item.uri;
                } else {
                    sourceText = aboutTitle;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                sourceText = item.uri;
            }
        }
        // A non-empty text is wrapped in the listening_to string; an empty one stays empty so
        // callers can fall back to the station name.
        return sourceText.length() > 0 ? getString(R.string.listening_to, sourceText) : "";
    }

    /**
     * Maps a RingtoneManager type to its label for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Expands the default playlist from the resource arrays in the background.
     */
    private void loadDefaultPlaylist() {
        Intent svc = new Intent("com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio262870_PlaylistManager.class);

        // The playlist built here, with the default name, repeat OFF and the current shuffle mode,
        // is installed as the manager's loaded playlist before the EXPAND request, which carries
        // the four resource array ids, the file name and a request to save after expanding.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio262870/radio_playlist_17";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio262870_PlaylistManager.setLoadedPlaylist(builder.build());

        svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio262870_track_files);
        svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio262870_track_titles);
        svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio262870_track_descriptions);
        svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio262870_track_types);
        svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262870_playlist.json");
        svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);

        // The progress stays up until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING status or
        // onStop hides it.
        showRefreshAction();
    }

    /**
     * Updates playlist and restores list state
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        // The adapter is created on first use and afterwards only given the new playlist, so the
        // existing row views are reused.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio262870);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // start playing if a selection was made (0 for default)
        if (playlist != null && audioService != null) {
            // A one-shot autoPlayTrack wins over playFirstOnStart. Playback starts only if the
            // service is stopped, or paused on another playlist, so a track already playing here
            // is not restarted; autoPlayTrack is cleared either way. Example: launched with
            // AutoPlayTrack 2 while the service is stopped, track 2 plays and autoPlayTrack
            // becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // set the player and play
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnStart) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // set the player and play
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, playFirstOnStart is left as it is.
                return;
            }
            playFirstOnStart = false;
        }
    }

    /**
     * Preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys; it is a different store
     * from the activity's getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the saved PLAYLIST_MODE, then the playlist's mode, then the service's, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackShuffleMode() {
        Playlist.ShuffleMode result = null;
        String savedShuffleMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedShuffleMode != null) {
            result = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index, in the activity's private preferences; commit writes them
     * before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String listIndex = "listIndex";
                    editor.putInt(listIndex, index);
                    if (playlist != null) {
                        final String playerState = "playerState";
                        editor.putString(playerState, playlist.playbackState.name());
                        final String currentTrack = "currentTrack";
                        editor.putInt(currentTrack, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, or to row 0 when none was saved; the saved playerState and
     * currentTrack are not read here.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final String listIndex = "listIndex";
            int index = prefs.getInt(listIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True only when both service and playlist exist and isSamePlaylist matches them; most of the
     * UI updates are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Keeps the type and item for onActivityResult, then offers to open the system write-settings
     * screen for this package with request code 50. Any other button, or cancelling, clears the
     * pending pair so a later result does nothing.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        // save for later
        permissionRequestCode = type;
        pendingRingtoneType = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:

                            final String WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";
                            final String settingsUri = "package:com.mivorio.dev513556.app519050";
                            Intent intent = new Intent(WRITE_SETTINGS);
                            intent.setData(Uri.parse(settingsUri));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting the sound. With it, the type is mapped to a
     * RingtoneManager type, applied at once and the pending pair cleared. Without it, a rationale
     * dialog or a direct request follows, using the type as request code so
     * onRequestPermissionsResult can map it back. Example: type 2 for item 5 without the grant
     * requests code 2; a grant then calls setRingtoneFor(5, TYPE_NOTIFICATION).
     */
    private void setRingtoneWithPermission(int type, int itemId) {

        // save for later
        permissionRequestCode = type;
        pendingRingtoneType = itemId;

        final String WRITE_SETTINGS = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(Radio262870.this, WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio262870.this, WRITE_SETTINGS)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    final String WRITE_SETTINGS = "android.permission.WRITE_EXTERNAL_STORAGE";
                                    ActivityCompat.requestPermissions(Radio262870.this,
                                        new String[] { WRITE_SETTINGS }, permissionRequestCode);
                                    break;

                                default:
                                    permissionRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(final DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(Radio262870.this,
                    new String[] { WRITE_SETTINGS }, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFor(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share submitListener, which tells them apart by the button id; back or a touch
     * outside goes to cancelListener.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener submitListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, submitListener)
            .setNegativeButton(android.R.string.cancel, submitListener)
            .setOnCancelListener(cancelListener)
            .create();
        alertDialog.show();
    }

    /**
     * Codes 1 to 3 are this screen's sound requests and apply the pending item only when the first
     * permission was granted; other codes go to the superclass. The pending pair is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Makes itemId current in the playlist, then asks the service to play it. The item is looked
     * up through the adapter, so a position with no row returns before the service is touched.
     * Setting titleView to null makes the next setTitleText look the view up again; if the service
     * is not bound yet, it is bound with the play intent and onServiceConnected finishes the UI
     * sync.
     */
    private void playTrack(final int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(itemId) : null;
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
            startService(svc);

            titleView = null;

            if (!serviceBound) {
                // need to bind the service first
                serviceBinding = true;
                bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Hands the current playlist to the playlist manager to be saved.
     */
    private void savePlaylistToFile() {
        Intent svc = new Intent("com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.action.SAVE", null,
                this, Radio262870_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262870_playlist.json");
        // The manager takes the playlist through its static setLoadedPlaylist before the SAVE
        // intent starts it, so the intent carries only the file name.
        Radio262870_PlaylistManager.setLoadedPlaylist(playlist);
        startService(svc);
    }

    /**
     * Records the text in statusText, which the receivers compare against the no-track string, and
     * finds the title view lazily.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * True for any non-null text that differs from the last text kept by an info error; null never
     * counts as new. Example: with lastBadHtml holding a station's URI, that same URI gives false.
     */
    private boolean hasNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * With color -1 the toolbar theme's text color is used if the theme attribute resolves;
     * otherwise primaryColor keeps its previous value. The accent derived from the themed context
     * goes to secondaryColor, and primaryColor tints play, pause and stop and colors the title and
     * time texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // use app theme, not user choice
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrId), primaryColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        img = (ImageView)findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, storage, playlist, item, live stream, and for ringtones a device with a
     * phone type; the first failing check shows a toast and returns. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtoneFor(int itemId, int type) {

        if (!isExternalStorageReady()) {
            Toast.makeText(Radio262870.this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Radio262870.this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem item = (playlist.isValidIndex(itemId)) ? playlist.getItem(itemId) : null;
        if (item == null) {
            Toast.makeText(Radio262870.this,
                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(Radio262870.this,
                getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (!isNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio262870.this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent svc = new Intent(this, SetRingtoneService.class);
        svc.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
        svc.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        svc.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
        startService(svc);
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the shown text instead of
     * queueing; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    void hideTrackInfoProgress() {
        infoTask = null;
    }

    void resetTrackInfoState() {
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows dialog 2 for a live stream, filling the fields on the main thread through the handler.
     * Example: an item titled Evening with song title Blue gets the title Evening, a blank line,
     * then Blue; without stream info only the item title is used and the stream section stays
     * empty.
     */
    void showTrackInfo(AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        final AudioItem trackItem = item;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    StreamInfo info = streamInfo;
                    String metaFav = "";

                    if (info != null && info != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // The stream section lists online or offline from status, where nonzero
                        // means online, then current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        metaFav = getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineSep
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = metaFav;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * The pause button replaces play only when requested and this playlist is the service's;
     * otherwise the play button is shown.
     */
    private void updateControlButtons(boolean showPause) {
        if (showPause && isCurrentPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // bound to the audio service, get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;

            // The binder's serviceRef yields the service instance; once bound, the UI is synced
            // and, if the service is paused on this playlist, the time starts blinking.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // blink the time display if the player is paused on our playlist
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // If the service already holds the same non-empty playlist, its object replaces this
            // screen's, so index changes made by the service show in the list; if it holds none or
            // an empty one, this screen's playlist is handed over.
            if (playlist != null) {
                // check to see if player is still using our playlist
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio262870.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio262870.this.playlist = servicePlaylist;

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // refresh playlist view
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) adapter.setPlaylist(playlist);
                        }
                    } else {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // check if we were started to play a specific track
                    if (autoPlayTrack >= 0) {
                        // Pending auto-play requests are served here when the service connects
                        // after the playlist was already available.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnStart = false;
                    } else if (playFirstOnStart) {
                        playTrack(0);
                        playFirstOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for cache service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // bound to the cache service, get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;

            // The cache file names are set with switchCache and mergeCache before the sync task
            // starts, because the task reads the entries through this service.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // set up cache file names
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Radio262870_cache.dat");
            // The task gets its activity reference before execute(), since doInBackground reads
            // everything through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio262870.this;
            cacheTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            pendingService = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; Paused states start it, while
     * Playing, Stopped, Preparing and onStop stop it and leave the time visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            int visibility = View.VISIBLE;
            if (Radio262870.this.timeView != null) {
                if (Radio262870.this.titleVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Radio262870.this.timeView.setVisibility(visibility);
                Radio262870.this.titleVisible = !Radio262870.this.titleVisible;
            }
        }
    });

    /**
     * Adds entries whose group id names the action and whose item id is the row position, so
     * onContextItemSelected can recover both. A null item at a valid position gets the generic
     * title and no track info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isNonGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,
                    position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareable) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        // Item id -1 carries no row position, so the selection goes to the superclass.
        if (itemId == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {

            // Groups 1 to 3 set a sound; without the write-settings grant the system screen is
            // offered first and onActivityResult continues with the same type and item.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares describeTrack's text, or listening_to with the station name when the item
            // yields none; a missing playlist or item shows a toast and nothing is sent.
            case 4:
                if (shareable) {
                    intent = null;
                    String textStr = "";
                    if (playlist != null) {
                        AudioItem nextItem = playlist.getItem(itemId);
                        if (nextItem != null) {
                            textStr = describeTrack(nextItem);
                            if (textStr.length() == 0) {
                                textStr = getString(R.string.listening_to, StationNames.getName(this, themeId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, textStr);
                        } else {
                            Toast.makeText(Radio262870.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                        }
                    } else {
                        Toast.makeText(Radio262870.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the info
            // request for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem nextItem = playlist.getItem(itemId);
                    if (nextItem != null) {
                        pendingItem = nextItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: {
                // download the item and play it when done
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // The play intent, wrapped in a PendingIntent for the cache service,
                        // carries the track index, player type 3, the playlist id, the manager
                        // prefix, the title and a second PendingIntent that loads the playlist
                        // file; each PendingIntent gets its own request code from
                        // RequestCodes.next.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String itemTitle = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                        final String playerTypeStr = "com.mivorio.dev513556.app519050.extra.PLAYER_TYPE";
                        playIntent.putExtra(playerTypeStr, 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio262870_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            final String titleStr = "com.mivorio.dev513556.app519050.extra.TITLE";
                            playIntent.putExtra(titleStr, itemTitle);
                        }
                        final String filename = "Radio262870_playlist.json";
                        // get a intent to fetch the playlist immediately
                        Intent loadIntent = Radio262870_PlaylistManager.createLoadIntent(this, filename);
                        final int flags_nocancel = 0;

                        final String pendLoadStr = "com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT";
                        PendingIntent pendLoadIntent =
                            PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, flags_nocancel);
                        playIntent.putExtra(pendLoadStr, pendLoadIntent);

                        // get a pending intent to use for auto-playing
                        PendingIntent pendPlayIntent =
                            PendingIntent.getService(this, requestCode, playIntent, flags_nocancel);
                        if (pendPlayIntent != null) {
                            // A bound cache service is asked to download directly; otherwise a
                            // DOWNLOAD intent with the same URI and auto-play data starts the
                            // service.
                            if (cacheService != null) {
                                // we can create the item immediately
                                cacheService.download(audioItem.uri, false, true, pendPlayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendPlayIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio262870");
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Queues a download without auto-play, for remote items that are not live streams
            // only.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancels only through a bound cache service; when it is unbound nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the row and log a Play event.
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio262870");
                break;

            // Pause acts only on the row the service is currently on within this playlist and is
            // sent to the service as an intent; stop below follows the same rule.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets the saved progress of the row to 0; if it is the service's current row,
            // playback is stopped first. The list is refreshed only when something changed, which
            // needs that match or a bound cache service.
            case 18: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes the cached copy, through the bound cache service or, when unbound, through a
            // DELETE intent that starts it.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative positions are ignored; any other row is played and a Play event logged.
     */
    @Override
    public void onItemClick(int itemId) {
        if (itemId < 0) return;
        playTrack(itemId);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio262870");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The list position is saved first so restoreListPosition can return to it once the
            // expanded playlist is shown.
            case R.id.refresh:
                saveListPosition();
                loadDefaultPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio262870");
                result = true;
                break;

            // While the service has a track, shares its now-playing text plus a shareable URI;
            // otherwise describes the playlist's current item; if both give nothing, the station
            // name is used. Example: now playing Morning Show with a shareable URI gives
            // listening_to with Morning Show, a space, then the URI.
            case R.id.share: {
                // determine text to share
                String targetText = "";
                if (audioService != null
                    && audioService.hasCurrentTrack()) {
                    // description saved with audio item title
                    String stationTitle = audioService.getNowPlayingText();
                    if (stationTitle != null
                        && stationTitle.length() > 0
                        && !stationTitle.equals(getString(R.string.no_track))) {
                        targetText = getString(R.string.listening_to, stationTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (targetText.length() > 0) {
                            targetText += " ";
                        }
                        targetText += currentItem.uri;
                    }
                } else {
                    // not currently playing
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        targetText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (targetText.length() == 0) {
                    targetText = getString(R.string.listening_to, StationNames.getName(this, themeId));
                }

                android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, targetText);
                startActivity(shareIntent);
                result = true;
                break;
            }

            // Sends the stop command when a service is bound; the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                result = true;
                break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();
        // Play hands this playlist to the service and starts its current index; with no playlist,
        // index 0 is sent.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                svc.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                svc.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(svc);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio262870");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (viewId == R.id.prev) {
            // If the service plays this playlist the command goes to the service; otherwise only
            // the playlist's index moves and the rows are redrawn to mark it, without starting
            // playback. Next below follows the same rule.
            if (isCurrentPlaylistPlaying()) {
                Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                // bump the index to be played
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio262870.this,
                    R.string.error_no_playlist , Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                // bump the index to be played
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio262870.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE from the mode getPlaybackShuffleMode reports
            // and toasts the new state.
            if (getPlaybackShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen; if the grant now holds and a sound
     * request is pending, setRingtoneWithPermission resumes it, which may still ask for storage
     * permission; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch ( requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio262870_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The controls layout replaces the stub, and setInflatedId(View.NO_ID) leaves the inflated
            // root with its own id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The seek bar forwards user seeks through seekListener, which only offers the service
        // while this playlist plays.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station index defaults once; a value already set is kept.
        if (themeId == -1) {
            themeId = StationNames.getDefaultIndex(this);
        }

        boolean getTrackInfo = false;

        // restore saved instance state
        if (savedInstanceState != null) {
            // Restores the track info text and flags under the same keys onSaveInstanceState
            // writes; a saved pendingItem means an info request was in flight.
            final String showTrack = "ShowingTrackInfo";
            showingTrackInfo = savedInstanceState.getBoolean(showTrack);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText!= null) {
                Radio262870.this.setTitleText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnStart = false;

        // When the manager is neither loading nor expanding, an expandable playlist is loaded from
        // file in the background; otherwise the playlist is built directly from the four resource
        // arrays and shown.
        if (!Radio262870_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio262870_track_types,
                R.array.Radio262870_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;

                boolean needsUpdate = (!showingTrackInfo && !getTrackInfo);
                // maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms on a normal start and 0 when the
                // track info dialog is being restored or its info was being fetched.
                long maxAgeMillisecs = (!needsUpdate) ? 0L : 24 * 60 * 60 * 1000L;
                // load playlist in the background
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio262870/radio_playlist_17";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio262870_track_files,
                        R.array.Radio262870_track_titles,
                        R.array.Radio262870_track_descriptions,
                        R.array.Radio262870_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // restore expandable flag
            if (savedInstanceState == null) {
                // While the manager is busy the flags are recomputed only on a fresh start, since
                // a recreated activity already restored them from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio262870_track_types,
                    R.array.Radio262870_track_files);
                needsRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh progress, deferred until the menu exists if
            // needed.
            if (Radio262870_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // hardware volume keys control the music stream
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // determine current rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Rotation is read from the default display and stays -1 when no display is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    /**
     * Asks the manager to read the playlist file, passing the maximum age in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final String filename = "Radio262870_playlist.json";
        Intent loadIntent = new Intent("com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.action.LOAD", null,
                this, Radio262870_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The share item is kept as an always-visible icon only when shareActionEnabled. The refresh
     * item exists only for expandable playlists, and progress requested before the menu existed is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Dialog 2 keeps its content view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; its OK button and cancelling both clear showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int itemId) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;


            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and forgets the item;
                // removeDialog makes the next showDialog(3) build a fresh dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the fields each time it is shown; each of artist, album, year,
     * stream and description shows its heading, line and text only when non-empty, and an empty
     * title shows the no-title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView view;

        switch (id) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) return;
                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    final String caption;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        caption = trackInfoTitle;
                    } else {
                        caption = getString(R.string.track_has_no_title);
                    }
                    view.setText(caption);
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View separatorView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known, restoring the offset saved across recreation.
                            scroller.post(new Runnable() {
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts the info request for pendingItem each time dialog 3 is shown; with no item,
            // the dialog is removed through a posted runnable.
            case 3:
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new ClearTrackInfoRunnable(this));
                    }
                    break;
                }

                // A live stream is queried only when its URI differs from lastBadHtml; otherwise
                // the dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    // Shoutcast Extras
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.DownloadListener receiver = new Radio262870DownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(receiver);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback receiver = new Radio262870TrackInfoCallback(this, item);
                    // Asset items are opened under the playlist folder, or DEFAULT_AUDIO_FOLDER
                    // without a playlist; an empty folder uses the bare name. Example: folder
                    // audio and item a.mp3 open audio/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        infoTask = task;

                        try {
                            String itemUri = item.uri;

                            String assetUri = itemUri;
                            // add folder if applicable
                            final String folder = (playlist != null) ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                assetUri = folder + "/" + itemUri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetUri);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Remote items are fetched by URI; the result comes back through the same
                        // callback as assets.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(receiver);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A running info task is cancelled and the service reference dropped, so no callback keeps
     * using them.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The list position is saved on every pause so a later refresh or recreation can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type preference, binds the audio service unless bound or binding, binds the
     * cache service, registers the three receivers only if not already registered, then syncs the
     * UI with the service state known so far.
     */
    @Override
    public void onStart() {
        super.onStart();

        PlayerType newStreamType = PodcastPreferences.getPlayerType(this);
        streamType = newStreamType;

        if (!serviceBound && !serviceBinding) {
            // bind to service
            serviceBinding = true;

            Intent svc = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a refused bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        syncPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the sync task, unbinds both services and unregisters the receivers. View references
     * are dropped so they are looked up again, and blinking ends with the time visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio262870_PlaylistManager.isSavingOrExpanding(this)) {
                // save playlist for next launch
                savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    /**
     * A color of -1 leaves the controls background unchanged; the tint color always goes to
     * applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout placeholder = (LinearLayout) findViewById(R.id.music_controls);
            if (placeholder != null) {
                placeholder.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(tintColor);
    }

    /**
     * For expandable playlists the manager's status decides: EXPANDED rebuilds the default
     * playlist, SAVED reloads the file with a 86,400,000 ms maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio262870_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadDefaultPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // load playlist in the background
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys onCreate reads. The scroll offset is taken from the dialog view only while
     * it is showing, and GettingTrackInfo only while a request is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // The service is offered only while it plays this playlist; otherwise null is returned.
        @Override
        AudioService getAudioService() {
            return isCurrentPlaylistPlaying() ? audioService : null;
        }
    };
    /**
     * Updates the seek bar and time from the service every 1000 ms and reposts itself only while
     * the service plays, so the chain ends after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (Radio262870.this.seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        Radio262870.this.seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        Radio262870.this.seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio262870.this.seekBar.postDelayed(Radio262870.this.progressUpdater, 1000L);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio262870.this.timeView.postDelayed(Radio262870.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the material flavor.
     */
    @Override
    protected boolean isParentReachable() {
        String appFlavor = "material";
        return parentChecker.isReachable(this, appFlavor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio262870_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The content ad is loaded again into the same layout after the superclass's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * then stores it under PLAYLIST_MODE so getPlaybackShuffleMode returns it later; a non-empty
     * message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // persist new state
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String shuffleKey = "PLAYLIST_MODE";
                editor.putString(shuffleKey, shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Tells the service, sets this playlist and stores the mode under REPEAT_MODE, which
     * PlaylistManagerReceiver reads when it installs a loaded playlist; a non-empty message is
     * toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // persist new state
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String repeatKey = "REPEAT_MODE";
                editor.putString(repeatKey, repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Hands a playlist from the playlist manager to the audio service, keeping the
     * current track if the service is playing an equivalent playlist.
     */
    private void setPlaylistFromManager(final Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match this screen's old one but is the same
                // playlist as the new one, the service's current track position is carried over
                // into the new object; a different playlist returns without any change.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is kept only if the item there is the service's current
                    // item; otherwise that item is searched in the new playlist by item, then by
                    // URI. Example: service at index 4 whose item is not its current one, found at
                    // 7 by URI, makes 7 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service whenever it has a playlist, then
                // the new playlist is handed to the service with player type 3.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }
}
