/*
 * Runs the playlist screen of one radio station: it shows a list of tracks, drives the bound
 * AudioService that plays them, and reconciles their entries in the bound AudioCacheService.
 * onCreate builds the playlist from resource arrays, or asks Radio262869_PlaylistManager to load a
 * saved JSON file or to expand the arrays into one. The result comes back through the manager's
 * static current-playlist slot plus a local broadcast that PlaylistManagerReceiver handles.
 * Buttons, row taps and context menu entries become intents started on the services, and the
 * services' state broadcasts drive the play and pause buttons, status text, elapsed time and
 * blinking. Service bindings and broadcast receivers are created in onStart and released in
 * onStop, so every service reference and view field must be treated as possibly null outside that
 * window.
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
import android.media.AudioManager;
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
 * The activity is its own click listener for the play, pause, stop, previous, next, shuffle and
 * repeat views. It is also both the row-click listener and the context-menu listener of the
 * PlaylistAdapter that updateAdapter creates, so row taps reach onItemClick and long presses reach
 * onCreateContextMenu.
 */
public class Radio262869 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean isFirstLaunch = true;

    /**
     * Static, so every instance of this screen shares one checker. Its only use here is
     * isParentReachable, which passes the activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate replaces it with StationNames' default index. It is used only to
     * look up the station name for the fallback share text when no track description is available.
     */
    int stationId = -1;
    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) while a permission dialog
     * or the system settings screen is open. Every outcome resets it to -1, and onActivityResult
     * resumes a request only while both this field and pendingItemIndex are set.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the row whose sound is being set, kept across the permission round trip.
     * onRequestPermissionsResult passes it to setAsRingtone and then clears it.
     */
    private int pendingItemIndex = -1;

    private PlayerType playbackMode = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * themeColor and toolbarTint start from this constant and are overwritten by applyThemeColor.
     * onCreate calls applyThemeColor, and so does each toolbar swatch callback.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * Last text written to the track title view. It is kept even when that view is missing, is
     * saved and restored with the instance state, and is compared with the no_track string to
     * decide whether a stop or new text should blank it.
     */
    private String statusText;

    /**
     * serviceBound becomes true only in onServiceConnected, while bindingInProgress is set as soon
     * as bindService is called. onStop unbinds when either flag is set, so a binding that never
     * connected is still released.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Checked in onStart together with serviceBound so that a second onStart during a pending bind
     * does not call bindService twice.
     */
    private boolean bindingInProgress = false;
    /**
     * Set in onStart before binding the cache service and cleared in onStop. onStop uses it to
     * unbind a connection that has not yet reported onServiceConnected.
     */
    private boolean cacheBindingInProgress = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Decided in onCreate by Playlist.isExpandable over the track type and file arrays. It chooses
     * between manager-driven loading and building the list directly, it gates saving in onStop and
     * reloading in onRestart, and it is restored after recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean blinkVisible = false;
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * startRefreshIndicator sets it when refreshItem is null, and onCreateOptionsMenu starts the
     * spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable playlists
     * and is saved with the instance state.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * True while the track info dialog (id 2) is up. Its OK and cancel handlers clear it. It is
     * saved so that a recreated activity treats the visit as a continuation and loads the playlist
     * with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the track info description, read from the dialog's scroll view when the
     * state is saved and reapplied by onPrepareDialog. Every new lookup result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * trackTitle through trackDescription are the texts onPrepareDialog puts into dialog 2. They
     * are filled by fillTrackInfo or ShowTrackInfoRunnable and saved in onSaveInstanceState so
     * that a rotation redraws the same dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. Menu group 6 sets it before showDialog(3), and
     * onPrepareDialog reads it to start the lookup. It is cleared when a result is shown or the
     * request is cancelled, and saved as a parcelable so a rotation restarts the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo and ShowTrackInfoRunnable drop the reference once a result is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by TrackDownloadListener.onError and read by hasNewBadHtml, hence volatile. A live
     * stream's info is fetched only while its uri differs from this stored value; otherwise blank
     * stream info is shown at once.
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * A fresh task is started each time the cache service connects. onStop cancels it and drops
     * the reference so that a stopped activity receives no late adapter refresh.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity, so it posts to the thread that built the activity. Dialog removal
     * and display after a lookup are posted through it rather than run inside the callback.
     */
    private final Handler handler = new Handler();
    /**
     * Cleared when the cache service disconnects; nothing else in this class assigns it.
     */
    private TrackInfoHolder cacheSession;
    /**
     * Holds the display rotation read in onCreate, or -1 when the default display is unavailable.
     */
    private int displayRotation = -1;
    /**
     * Row to play automatically, taken from the AutoPlayTrack extra only on a fresh start.
     * Whichever of updateAdapter or onServiceConnected first has both a playlist and the service
     * consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioStateReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Registered in onStart for the five AudioService broadcast actions and unregistered in
     * onStop. Every broadcast is dropped unless the service currently holds this screen's
     * playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return; // only broadcasts for this activity's playlist are handled
            }
            // valueOf throws on a missing or unknown state name, so the STATE extra must always
            // carry a PlaybackState name.
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button is already shown and the seek bar and
                        // time restart from zero, so a new track never shows the previous track's
                        // position.
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // On stop the title is blanked only when it is not the no_track text; for
                        // example "Song A" becomes empty, while no_track stays visible.
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        // On playing, updateNowPlaying sets the title and time, shows the pause
                        // button and restarts the one-second progress updater, and stopBlinking
                        // makes the time steady again.
                        updateNowPlaying();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        // A pause keeps the elapsed time on screen but makes it blink through the
                        // BlinkTimer until playback resumes or stops.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is redrawn so that each row can show the
                // new state of the current track. recyclerView must already be set, which onCreate
                // does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    isTimeDisplayEnabled();
                    position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // Only a present error message replaces the status; a broadcast without one leaves
                // the current title alone.
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Handles the result broadcasts of Radio262869_PlaylistManager. Both the loaded and expanded
     * cases read the new list from the manager's static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;

            if ("com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds the same playlist as the old one, in which case the service
                // is also handed the new instance.
                boolean serviceIsPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The loaded list carries its own modes; this screen's saved modes replace them
                // before it is shown or handed on.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                // The manager keeps the result in a static slot; null means there is nothing to
                // show, and the rest of this branch is skipped.
                Playlist loadedPlaylist = Radio262869_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) { // just in case it got cleared between notification and delivery
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before the adapter update so that, when the service
                    // already plays this list, the new instance carries the service's current
                    // index and playback state into the rows.
                    syncPlaylist(playlist);
                    updateAdapter();
                    // A freshly loaded list is saved back at once so that the file carries the
                    // modes just applied from this screen's preferences.
                    savePlaylist();
                    if (serviceIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlaying();
                    // If the service is paused on this very playlist, the time display starts
                    // blinking straight after loading.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list from the resource arrays through
                // the manager, which also shows the refresh spinner until the EXPANDED or error
                // broadcast arrives.
                loadPlaylistFromExpand();
            } else if ("com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without savePlaylist, because the expand request
                // already asks the manager to save after expanding.
                boolean serviceIsPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                Playlist loadedPlaylist = Radio262869_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) { // just in case it got cleared between notification and delivery
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    if (serviceIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The spinner is stopped even when the slot is empty, so a finished expansion
                // never leaves the refresh item spinning.
                stopRefreshIndicator();
            } else if ("com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored. Only ERROR_EXPANDING stops the spinner, and
                // valueOf throws on a name PlaylistStatus does not define.
                String statusValue = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles this playlist's cache entries with the files on disk and with the player's state,
     * off the main thread. The activity field must be set before execute, which cacheConnection
     * does. doInBackground returns a Boolean telling whether any entry changed, and onPostExecute
     * redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio262869 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;

            // The playlist and both services are read once into locals, so the loop keeps working
            // on the same objects even if the activity replaces its fields meanwhile.
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cache = activity.audioCacheService;
            if (currentPlaylist != null && cache != null) {
                // Read once per run; it decides whether QUEUED entries are handed to the download
                // queue.
                boolean wifi = NetworkState.isWifi();
                final AudioService player = activity.audioService;
                if (player != null) {
                    // When the player holds another playlist, the current item is replaced by
                    // AudioItem.empty() for the isCurrent comparison, so the current-track state
                    // updates below only apply to this playlist.
                    boolean haveCurrentPlaylist =
                            currentPlaylist.isSamePlaylist(player.getPlaylist());
                    AudioItem currentItem = haveCurrentPlaylist
                            ? player.getCurrentItem()
                            : AudioItem.empty();
                    int count = currentPlaylist.size();

                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // after the item in progress. Null items are skipped without counting as
                    // changes.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.matches(currentItem);

                        if (cache.contains(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            // A cached entry is disabled when its file no longer exists. A
                            // DOWNLOADED entry is enabled only with its file present; otherwise it
                            // is reset to NONE. Either outcome of the DOWNLOADED branch counts as a
                            // change.
                            if (cacheItem.cached) {
                                if (!activity.isCachedFile(cache, cacheItem.fileName)) {
                                    cache.setCached(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFile(cache, cacheItem.fileName)) {
                                    cache.setCached(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued entry is handed to the download queue only on wifi, and
                            // only for an item that is downloadable and not a live stream;
                            // otherwise it stays QUEUED.
                            if (wifi && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.queueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!haveCurrentPlaylist || !isCurrent) {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // Runs whether or not the uri has a cache entry. A current item gets
                        // STREAMING or PLAYING while playing, or PAUSED while paused; in any other
                        // player state the entry is left as it is.
                        if (haveCurrentPlaylist && isCurrent) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cache.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (player.isPaused()) {
                                cache.setState(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // With no bound player, only the file checks run; playback states are left
                    // untouched.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cache.contains(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (!activity.isCachedFile(cache, cacheItem.fileName)) {
                                    cache.setCached(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFile(cache, cacheItem.fileName)) {
                                    cache.setCached(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boolean is boxed to Boolean here and unboxed again in onPostExecute.
            return result;
        }

        @Override
        protected final void onPostExecute(Object resultValue) {
            Boolean changed = (Boolean)resultValue;
            // The list is redrawn only for a completed run that changed at least one entry, and
            // only while the activity still has its list view.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * On connect it stores the service, updates the controls from it, then reconciles playlists:
     * it hands ours to an empty service or adopts the service's instance when both are the same
     * list. Any pending autoplay runs last, once the playlist is in place.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder's reference can yield null; every later use below checks audioService
            // before touching it.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updateNowPlaying();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's list. A
                // service already holding the same list keeps its own instance, which replaces
                // ours so that the rows show the service's current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                    isCacheEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCacheEnabled();
                // An explicit autoplay row wins over a pending start from row 0; both are consumed
                // here so they run only once per activity.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns null while the service plays another playlist, so dragging this seek bar only
        // moves playback of this screen's list.
        @Override
        AudioService getAudioService() {
            return isPlayingCurrentPlaylist() ? audioService : null;
        }
    };

    /**
     * On connect the service switches to the shared cache file and merges this screen's own cache
     * file into it. Only then is a new sync task started, so it sees the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio262869_cache.dat");
            isCacheEnabled();
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio262869.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Besides the bound flag, this clears the cached session holder.
            cacheSession = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick shows or hides the time view and then flips the flag. Starting from false, the
     * first tick hides the time and the second shows it again. stopBlinking forces the view
     * visible afterwards.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once from the service position and reposts itself every 1000
     * ms only while the service is playing, so it ends on its own after a pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar, setCurrentTime has already looked up the time view,
                    // which then carries the repost. updateNowPlaying removes pending copies
                    // before posting, so only one loop runs.
                    isTimeDisplayEnabled();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which adapters can report for rows no longer bound, are ignored
        // before any playback starts.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio262869");
    }

    private boolean hasNewBadHtml(String uri) {
        // A null uri gives false, so an item without a uri never starts a stream lookup. Any other
        // uri gives true unless it equals the stored lastBadHtml.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so the result stays
        // true; from M on it comes from Settings.System.canWrite.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each menu item's id is the playlist position and its group is the action, which
        // onContextItemSelected switches on. An invalid index leaves the menu empty; the track
        // info entry (group 6) appears only for a real item, and the ringtone entry only on a
        // phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone. It then hands the item, playlist folder and sound type to
     * SetRingtoneService. Each failure shows a long toast, and getSoundTypeName throws for a type
     * other than the three RingtoneManager types.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtone.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtone.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtone);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the playlist index set in onCreateContextMenu; -1 marks an item
        // without one, which goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Groups 1 to 3 set the ringtone, notification or alarm sound. With write-settings
            // access the storage permission is checked next; without it the settings screen is
            // opened first and the request resumes in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // The share text comes from getTrackDescription; an item with no title and no uri
            // falls back to "listening to" plus the station name.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    String text;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            text = getTrackDescription(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                // Remembers the selected item, then shows the progress dialog; onPrepareDialog for
                // id 3 starts the lookup for this item.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and plays it afterwards. A PLAY intent for this index and
            // playlist is wrapped in a PendingIntent that the cache calls when done, together with
            // a pending LOAD intent for the playlist file. Each PendingIntent gets its own
            // RequestCodes value.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlistSnapshot = playlist;
                            String title = selectedItem.title;

                            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (playlistSnapshot != null) {
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlistSnapshot.id);
                            }
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio262869_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio262869_PlaylistManager.createLoadIntent(this, "Radio262869_playlist.json");
                            PendingIntent reloadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", reloadIntent);
                            PendingIntent autoPlay = PendingIntent.getService(this, requestCode, intent, 0);

                            if (autoPlay == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache takes the download directly; otherwise a DOWNLOAD
                                // intent with the same uri and autoplay intent starts the cache
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, autoPlay);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio262869");
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Download without autoplay: the DOWNLOAD intent is used when the cache is
                        // unbound, while a bound cache just queues the uri.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // delete cached file
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.uri);
                        } else {
                            // cache may not be bound, so send message to service instead
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen row and log the same analytics event as a
                // row tap.
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio262869");
                break;
            case 18: {
                // When the row is the current track of the playlist the service is playing,
                // playback stops and the saved progress is set to 0. For any other row only the
                // progress is reset, which needs the bound cache. The list is redrawn only when
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean columnChanged = false;
                    boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playlistChanged) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        columnChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            columnChanged = true;
                        }
                    }

                    if (columnChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 16:
                // Pause is sent only when the row is the service's current track of this same
                // playlist; for other rows the choice does nothing.
                if (audioService != null && playlist != null) {
                    boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playlistChanged) {
                        Intent intent;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop follows the same rule as pause: only the current track of the playlist the
                // service is playing can be stopped from its row.
                if (audioService != null && playlist != null) {
                    boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playlistChanged) {
                        Intent intent;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. When
        // access was granted there, the pending sound request continues; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isCachedFile(AudioCacheService cacheService, String path) {
        // False for a null service and for a null or empty name; otherwise the file at the
        // service's cache path for that name must exist.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this screen's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    Intent intent;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio262869");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getPauseAction(), null, Radio262869.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, Radio262869.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local playlist's current index moves, and the list is redrawn
                // to mark it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent;
                    if (audioService != null) {
                        intent = new Intent(audioService.getPreviousAction(), null, Radio262869.this, audioService.getClass());
                        startService(intent);
                    }
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent;
                    if (audioService != null) {
                        intent = new Intent(audioService.getNextAction(), null, Radio262869.this, audioService.getClass());
                        startService(intent);
                    }
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Reads the saved mode: SEQUENTIAL switches to SHUFFLE, and any other mode
                // switches to SEQUENTIAL.
                if (getPlaylistModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's mode; a missing playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio262869_activity_title);

        // The stub is replaced by radio_controls. An inflated id of View.NO_ID lets the
        // inflated view keep the id from its layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // radio_controls replaces the stub. If inflation yields nothing, the stub is hidden so
            // that no empty space is left.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, because they live in
        // radio_controls.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        SeekBar seekBarView = (SeekBar)findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // The list view is required: later code such as the state receiver and playTrackAt reads
        // its adapter without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a station id already assigned; only the initial -1 is replaced by the default
        // index.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean skipInitialize = false;
        if (savedInstanceState != null) {
            // A restored dialog or pending lookup sets skipInitialize, which makes the playlist
            // load below pass a maximum age of 0 instead of one day.
            skipInitialize = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = skipInitialize;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                skipInitialize = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded from the saved file, while any
        // other playlist is built directly from the four resource arrays. If the manager is
        // already loading, only the flags are restored and a running expansion shows the spinner.
        if (!Radio262869_PlaylistManager.isLoading(this)) {
            // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in an int and widens to the
            // long parameter of loadPlaylist.
            final int PLAYLIST_AGE_MS = 24 * 60 * 60 * 1000;	//one day

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio262869_track_types, R.array.Radio262869_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(skipInitialize ? 0 : PLAYLIST_AGE_MS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio262869/radio_playlist_10";
                // addTracks returns the builder used from here on; shuffle comes from the saved
                // preference, while repeat always starts OFF.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                                R.array.Radio262869_track_files,
                                R.array.Radio262869_track_titles,
                                R.array.Radio262869_track_descriptions,
                                R.array.Radio262869_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistModeOrDefault();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio262869_track_types, R.array.Radio262869_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio262869_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no default display is returned.
            displayRotation = display.getRotation();
        }
        // -1 equals 0xFFFFFFFF, the value applyThemeColor treats as a request to take the text
        // color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // Builds the track info dialog from audio_track_info and keeps its view in trackInfoView,
        // where onPrepareDialog fills it. Both OK and cancel clear showingTrackInfo so a saved
        // state will not reopen it.
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case 3:
            // Indeterminate progress dialog shown during a lookup. Cancelling it cancels the task,
            // forgets the item and removes the dialog, so the next showDialog(3) builds and
            // prepares a fresh one.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar as an icon, or removed entirely when sharing
        // is off.
        if (showShareAction) {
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
        // The refresh item is kept only when needed. A spinner requested before the menu existed
        // is started now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled so that its callbacks find no dialog work left to do for
        // this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the scroll position and asks the manager to rebuild the list from
                // the resource arrays.
                saveListState();
                loadPlaylistFromExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio262869");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so they also reach the base class after the
            // mode is set.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only with a playlist; without one they fall through to the
                // base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                Intent sendIntent;
                String text = "";
                // While the service has a current track, the text is "listening to" plus the
                // now-playing title, followed by the item's uri when it is shareable. Otherwise
                // the description of the playlist's current item is used, and an empty result
                // falls back to the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        text = getTrackDescription(selectedItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the list state here means the first visible row and track are stored every time
        // the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, stream details, description) is visible only
        // when its text is non-empty; a missing title shows the track_has_no_title string instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;

                view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        view.setText(trackTitle);
                    } else {
                        view.setText(R.string.track_has_no_title);
                    }
                }
                View heading;
                View line;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog lays out the
                            // description; an immediate scrollTo could run before the content has
                            // any height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for the remembered item. Its result arrives through a
            // listener, which ends in showTrackInfo or ShowTrackInfoRunnable.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get a stream lookup unless their uri matches the stored
                // lastBadHtml, in which case blank stream info is shown straight away.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackDownloadListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        // blank track info
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallbackImpl(this, item);
                    // Asset tracks are read from the APK through a file descriptor; other tracks
                    // are fetched by uri with RemoteTrackInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // With folder "radio" and uri "a.mp3" the asset path is "radio/a.mp3";
                            // a null or empty folder leaves the uri alone.
                            final String folderName = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + '/' + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item, the progress dialog is removed with a toast on the next loop pass
                // instead of inside onPrepareDialog.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable
     * item then gets a space and its uri. Without a title the uri alone is used. The result is
     * wrapped in the listening_to string; with no text, also for a null item, it is empty.
     */
    private String getTrackDescription(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistKnown = (artist != null && artist.length() > 0);
                boolean albumKnown = (album != null && album.length() > 0);
                boolean yearKnown = (year != null && year.length() > 0);
                if (artistKnown || albumKnown || yearKnown) {
                    title = title + " (";
                    if (artistKnown) {
                        title = title + artist;
                        if (albumKnown) {
                            title = title + ", " + album;
                        }
                        if (yearKnown) {
                            title = title + ", " + year;
                        }
                    } else if (albumKnown) {
                        title = title + album;
                        if (yearKnown) {
                            title = title + ", " + year;
                        }
                    } else if (yearKnown) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the menu groups passed on by requestRingtonePermission. A
            // grant sets the pending row as the matching sound, while a denial or empty result
            // does nothing.
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handed to the base
        // class.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on return. EXPANDED rebuilds from the arrays,
        // SAVED loads the file accepting up to one day of age, and any other status keeps the
        // current list.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio262869_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromExpand();
            } else if (status == PlaylistStatus.SAVED) {
                final int PLAYLIST_AGE_MS = 24 * 60 * 60 * 1000;	//one day
                loadPlaylist(PLAYLIST_AGE_MS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retain; onPause resets the flag to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read in onCreate; the item is stored only while a lookup is
        // pending.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing, so an older offset is saved
        // otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type preference each time the screen starts.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed. The START intent carries
        // the player type extra, and the flags stop a repeated onStart from binding twice.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, Radio262869.this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBindingInProgress = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop nulls the
        // fields, so every start registers them again exactly once.
        if (audioStateReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                localBroadcastManager.registerReceiver(audioStateReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        if (seekBar == null) {
            // onStop clears the seek bar field, so it is looked up again on each start before
            // updateNowPlaying uses it.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        updateNowPlaying();
    }

    private void loadPlaylist(long maxAgeMs) {
        // Asks the manager to load the saved file if it is no older than maxAgeMs; the result
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.action.LOAD", null,
                this, Radio262869_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262869_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void loadPlaylistFromExpand() {
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio262869_PlaylistManager.class
        );
        // A playlist with this screen's name, source, modes and owner but no added tracks is
        // placed in the manager's slot before the EXPAND request, and the manager fills it from
        // the four array ids.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio262869/radio_playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistModeOrDefault();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio262869_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262869_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262869_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262869_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262869_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262869_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
        // it.
        startRefreshIndicator();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so that a request in
        // flight is not overwritten.
        if (playlistExpandable && !Radio262869_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the sync task keeps its onPostExecute from redrawing a list that is no longer
        // visible.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress. Resetting both flags lets the next
        // onStart bind again, and the cache reference is dropped.
        if (cacheBound || cacheBindingInProgress) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingInProgress = false;
            audioCacheService = null;
        }

        // Unlike the cache service, audioService keeps its reference here; only onDestroy sets it
        // to null.
        if (serviceBound || bindingInProgress) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioStateReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are forgotten so the next start looks them up again; stopping the blinker and
        // spinner leaves no timer running.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshIndicator();
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistModeOrDefault() {
        // A saved preference always wins; otherwise the playlist's mode, then the service's mode,
        // then SEQUENTIAL. valueOf throws for a saved name ShuffleMode does not define.
        Playlist.ShuffleMode mode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatModeOrDefault() {
        // An unset preference gives OFF; a stored name RepeatMode does not define makes valueOf
        // throw.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void restoreListPosition() {
        // Reads the row stored by saveListState from the activity's own preferences and scrolls to
        // it, or to row 0 when nothing was saved.
        SharedPreferences prefs = Radio262869.this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row; NO_POSITION (-1), as in an empty list, is stored
            // as 0. The playlist's state name and current index go into the same commit.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = Radio262869.this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262869.PlaylistManager.action.SAVE", null,
                this, Radio262869_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262869_playlist.json");
        // The manager saves whatever sits in its static slot, so the playlist must be placed there
        // before the SAVE intent is started.
        Radio262869_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateNowPlaying() {
        // Acts only while the service plays this playlist. The title is set only when no title
        // view is cached yet; playTrackAt clears that cache so the title of a new track is
        // written.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                setCurrentTime(timeText);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Earlier posts are removed before reposting so that only one progress loop
                    // runs at a time.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void setStatusText(String text) {
        // The text is stored before the view lookup, so it is kept for instance state even when
        // the layout has no title view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updateAdapter() {
        if (recyclerView == null) {
            return; // null view means really destroyed
        }
        // The adapter is created once and afterwards only handed the new playlist, which keeps the
        // view's adapter and its listeners in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio262869
                ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Autoplay runs only when the service is stopped, or is paused on another playlist.
            // For example, with the service paused on this same list, autoPlayTrack is consumed
            // without starting playback.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The local index is set first, so the row is marked even when playback cannot start.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, and nothing is played when the adapter or the service
        // is missing.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            Intent intent;
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view lets updateNowPlaying write the new track's title.
            trackTitleView = null;
            // When the service is not bound yet, the play intent is also used to bind it, and
            // onServiceConnected then refreshes the display.
            if (!serviceBound) {
                // Bind to Service
                bindingInProgress = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void applyThemeColor(int color) {
        // 0xFFFFFFFF (-1) asks for the toolbar theme's text color. If the theme attribute is
        // missing, themeColor keeps its previous value; any other value is used as given.
        if (color == 0xFFFFFFFF) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        toolbarTint = themeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The tint is the theme's accent derived from themeColor; without a toolbar theme it
            // stays equal to themeColor.
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // The play, pause and stop icons get themeColor with SRC_IN, which recolors their shape,
        // and both text views use the same color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int infoColor) {
        // Any swatch color other than 0xFFFFFFFF becomes the controls' background; infoColor is
        // then passed to applyThemeColor, where the same value means the theme color.
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;
            LinearLayout sectionView = (LinearLayout)findViewById(R.id.music_controls);
            if (sectionView != null) {
                sectionView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(infoColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio262869_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void requestRingtonePermission(int requestCode, int index) {
        // The request is recorded first, because a permission dialog finishes asynchronously in
        // onRequestPermissionsResult, which reads pendingItemIndex.
        permissionRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation dialog comes first; OK then
            // requests the permission, while Cancel or dismissing it clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The listener reads permissionRequestCode at click time, so
                                    // the code recorded when the dialog opened is used.
                                    ActivityCompat.requestPermissions(Radio262869.this,
                                            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                                } else {
                                    permissionRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // With the permission already granted, the sound is set at once and the pending request is
        // cleared.
        switch (requestCode) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingItemIndex = index;
        // OK opens the system screen for this package's write-settings access with request code
        // 50, which onActivityResult handles. Cancel or dismissal drops the request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                            startActivityForResult(intent, 50);
                        } else {
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from the stream lookup's listener. The task fields are cleared at once; the dialog
     * work is posted to the main handler.
     */
    // The steps of showing track info that TrackDownloadListener, TrackInfoCallbackImpl and
    // ShowTrackInfoRunnable call.
    void onStreamInfoReceived(AudioItem item, StreamInfo streamInfo) {
        showTrackInfo(item, streamInfo);
    }

    /**
     * Only drops the reference; the task itself is not cancelled here.
     */
    void cancelTrackInfoRequest() {
        trackInfoTask = null;
    }

    void refreshDisplay() {
        trackInfoItem = null;
    }

    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Fallback display built from the item alone: its title and description, with artist, album,
     * year and stream details left empty so onPrepareDialog hides those sections.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final AudioItem item;
        final Radio262869 radio;
        ShowTrackInfoRunnable(Radio262869 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            // The progress dialog is removed before dialog 2 is shown, so both are never up at the
            // same time.
            radio.removeDialog(3);
            radio.cancelTrackInfoRequest();
            radio.refreshDisplay();
            radio.trackTitle = item.title;
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;
            radio.updateTrackInfoText();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /**
     * Bridges the stream lookup to the activity. Success shows the info; an error records the
     * returned page for the codes checked and leaves the progress dialog to the user.
     */
    static final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
        final Radio262869 radio;
        final AudioItem item;
        TrackDownloadListener(Radio262869 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo streamInfo) {
            radio.onStreamInfoReceived(item,streamInfo);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Only these error codes keep the returned page
            if (errorCode == -3 || errorCode == -1) {
                radio.lastBadHtml = html;
            }
        }
    }

    /**
     * Posted when dialog 3 is prepared without an item: it removes the progress dialog and shows
     * an unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio262869 radio;
        TrackInfoErrorRunnable(Radio262869 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast t = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
            t.show();
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The task and item are cleared at once, so a state save in between will not restart the
        // lookup.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog swap is posted to the handler, so it runs after the current callback
            // returns rather than inside it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * StreamInfo.empty() is compared by identity. With stream info the title becomes the item
     * title, two line separators, then the song title, e.g. "Station", a blank line, "Song". The
     * details list online status (online when status is non-zero), listeners, peak, maximum and
     * bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String details;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                    : item.title;
            details = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackTitle = item.title;
            details = "";
        }
        // Stream details go into the shoutcast section, while artist, album and year are blanked
        // so that onPrepareDialog hides them.
        trackShoutcast = details;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on both the local and the service playlist and saved as PLAYLIST_MODE,
        // which getPlaylistModeOrDefault reads first; a toast appears only for a non-empty
        // message.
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, the local playlist and the REPEAT_MODE preference all get the new mode; the
        // menu items pass a null message, so no toast appears for them.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick changes replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayControls(boolean playing) {
        // Pause is shown only while playing this screen's own playlist; otherwise play is shown,
        // so the two buttons swap.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Hands the given playlist to the service, keeping the service's current track selected
     * when the service already plays the same playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the screen's current one but is the same
                // playlist as the new one, the service's current track is carried over. Its index
                // is kept while it still points at the service's current item; otherwise the item
                // is looked up in the new list by item, then by uri.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index unchanged, while
                    // its playback state is still copied from the service.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up holding the new list, including when its previous list
            // was null.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startRefreshIndicator() {
        // Expands the refresh action view when the menu item exists; otherwise it records the
        // request for onCreateOptionsMenu.
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void stopRefreshIndicator() {
        // Clears the pending flag even without a menu, so a later onCreateOptionsMenu will not
        // start the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Without a time view nothing is stopped; otherwise the blinker stops and the view is left
        // visible.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looks up the seek bar when onStart has not set it, then sets progress and time back to
        // zero.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise any phone type other than
        // PHONE_TYPE_NONE does.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and the playlist exist and the service's playlist is the
        // same playlist; the receivers, controls and seek listener all depend on this.
        boolean result = (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                // Only the three RingtoneManager types have names; setAsRingtone would throw here
                // for any other type.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String analyticsEventName() {
        // Always gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is exactly MEDIA_MOUNTED; read-only media does
        // not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
