/*
 * Shows one radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloaded copies of tracks.
 * The playlist is either built from resource arrays or loaded and expanded by the
 * Radio251730_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver applies. onCreate builds or requests the playlist, onStart binds both
 * services and registers the receivers, and onStop saves the playlist, cancels background work,
 * unbinds and unregisters, so each start is paired with one stop. The playlist field is shared
 * with the service and the adapter, and isPlayingThisPlaylist decides whether service broadcasts
 * and controls act on it. A context menu per row offers track info, ringtone, notification and
 * alarm sounds, sharing and cache actions; permission and settings round trips keep the requested
 * action in two fields until they finish.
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
 * Acts as the click listener for the control buttons and as the adapter's row click and row
 * context menu listener, so all three kinds of input come back into this activity.
 */
public class Radio251730 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
     * progress dialog with id 3 is removed just before the info dialog with id 2 is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three codes serve both as permission request codes and as the selector of the ringtone
     * type in setRingtoneWithPermission and onRequestPermissionsResult: 1 ringtone, 2 notification
     * sound, 3 alarm sound.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it and then
     * retries the storage permission step.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Each menu entry's item id is the playlist index of the row, so
     * onContextItemSelected reads the track from the item id and picks the action from the group.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000), passed as the maximum age of a saved
     * playlist file when loading it.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECONDS = 86400000L;

    /**
     * Keys used by onSaveInstanceState and read back in onCreate to restore the track info dialog,
     * the pending fetch, refresh menu state and the status text after recreation.
     */
    private static final String bundleShowingTrackInfoKey = "ShowingTrackInfo";
    private static final String bundleLastBadHtmlKey = "LastBad7Html";
    private static final String bundlePendingItemKey = "GettingTrackInfo";
    private static final String bundleTrackInfoTitleKey = "TrackInfoTitle";
    private static final String bundleTrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String bundleTrackInfoArtistKey = "TrackInfoArtist";
    private static final String bundleTrackInfoYearKey = "TrackInfoYear";
    private static final String bundleTrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String bundleTrackInfoDescriptionKey = "TrackInfoDescription";
    private static final String bundleTrackInfoScrollYKey = "TrackInfoScrollY";
    private static final String bundleProgressActionPendingKey = "StartProgressWhenActionReady";
    private static final String bundleRefreshNeededKey = "NeedRefreshAction";
    private static final String bundlePlaylistExpandableKey = "PlaylistIsExpandable";
    private static final String bundleStatusTextKey = "StatusText";

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when bindService is called for the cache and cleared in onStop, so the activity binds at
     * most once per start even before the connection arrives.
     */
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * Receivers are created and registered in onStart only when null, and unregistered and nulled
     * in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started anew on every cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Track info shown by the info dialog. fillTrackInfo writes these, onPrepareDialog renders
     * them and they are saved and restored with the instance state so the dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the task doing it. Both are cleared once the info
     * is shown, the fetch is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared against an item's uri by isNewHtml; a live stream whose uri equals it is shown
     * without fetching metadata. Being volatile, a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe an expandable playlist; then the list comes from the
     * playlist manager, onStop saves it and onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing the first track once both a playlist and the service exist; onCreate resets
     * it and the connection or refreshAdapter consumes it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while a configuration change keeps the instance, cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu keeps a refresh entry; progressActionPending remembers a request
     * to show refresh progress made before that, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean progressActionPending;
    /**
     * Decides whether the refresh entry stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True from showing the info dialog until its OK button or a cancel; saved so a recreated
     * activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoHolder trackInfoItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate replaces it with StationNames' default index; the station name is used in
     * share text when a track gives none.
     */
    int stationId = -1;
    /**
     * The pending ringtone request: the request code and the playlist index of the track, both -1
     * when nothing is pending. They must outlive a permission dialog or the settings screen.
     */
    private int permissionRequestCode = -1;
    private int pendingPermissionType = -1;
    /**
     * Read from PodcastPreferences on every start.
     */
    private PlayerType displayMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xdf until applyToolbarColor replaces it with a themed or swatch
     * color.
     */
    private int accentColor = 0xdfffffff;
    private int controlColor = 0xdfffffff;
    /**
     * audioBound follows the connection callbacks; bindRequested keeps onStart from binding twice
     * before the connection arrives.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Flags that decide which entries the row context menu offers and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    /**
     * Flips on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkTitle = false;
    /**
     * Created with the activity on the main thread, so posted work runs there; background
     * callbacks use it to reach the UI.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; played once, by
     * whichever of the service connection or refreshAdapter has both a playlist and a service
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection, updates the controls, then reconciles the activity's playlist with the
     * service's and runs any pending auto play.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name,
                        IBinder service) {
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    audioBound = true;
                    updatePlaybackUi();
                    // A paused track of this playlist shows its elapsed time blinking.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    // Reconciles the two playlists: if the service already holds a non-empty copy
                    // of this playlist, the activity and adapter adopt the service's instance so
                    // both share index and state; if the service holds none or an empty one, it
                    // gets the activity's.
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null &&
                                servicePlaylist.size() != 0) {
                            // A non-empty service playlist for some other list is left in place,
                            // so the service keeps playing it.
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter)
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                        // An explicit track from the intent wins over pendingAutoPlay; returning
                        // early skips the play of track 0 because both requests are cleared here.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            pendingAutoPlay = false;
                            return;
                        }
                        if (pendingAutoPlay) {
                            playTrack(0);
                            pendingAutoPlay = false;
                        }
                    }
                }

                // Only the flag changes; audioService keeps its reference until onDestroy.
                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    audioBound = false;
                }
            };

    /**
     * On connection, points the cache service at its files and starts a CacheSyncTask to reconcile
     * cache records with the playlist.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name,
                        IBinder service) {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    // The switch happens before the merge, so the records from this activity's
                    // file are merged into the cache that was just selected.
                    cacheService.switchCache("audio_cache.dat");
                    cacheService.mergeCache("Radio251730_cache.dat");
                    // The task reads cacheService and playlist through its owner, so it must start
                    // after cacheService is set.
                    cacheTask = new CacheSyncTask();
                    cacheTask.owner = Radio251730.this;
                    cacheTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    trackInfoItem = null;
                }
            };

    /**
     * Each tick flips the time view's visibility; stopBlinking stops the timer and forces it back
     * to visible so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkTitle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkTitle = !blinkTitle;
            }
        }
    });

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns null while the service plays another playlist, so seeking has no service to act
        // on.
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    /**
     * Shows the service position every second. It reposts itself only while the service reports
     * playing, so a pause or stop ends the loop; updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentSeekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to 0:00.
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        setTimeText(TimeFormatter.format(currentSeekPosition));
                    } else {
                        seekBar.setProgress(currentSeekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1) {
                        setTimeText(TimeFormatter.format(currentSeekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache records for each playlist track off the main thread and reports whether the
     * list must be redrawn. It checks that cached files still exist, starts queued downloads when
     * online and mirrors the service's play state on the current track's record.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio251730 owner;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Boolean doInBackground(Void... arg) {
            // Fields are read once into locals, so later changes made on the main thread do not
            // switch objects in the middle of the loop.
            Playlist ownerPlaylist = owner.playlist;
            boolean needUpdateUi = false;
            AudioCacheService syncCache = owner.cacheService;

            if (ownerPlaylist != null && syncCache != null) {
                // Queued downloads are only started while the network is connected.
                boolean downloading = NetworkState.isConnected();
                AudioService service = owner.audioService;
                if (service != null) {
                    // When the service plays another playlist, the items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean playingThisPlaylist =
                            ownerPlaylist.isSamePlaylist(service.getPlaylist());
                    AudioItem item = playingThisPlaylist ?
                            service.getCurrentItem() : AudioItem.empty();

                    int count = ownerPlaylist.size();
                    // The loop checks for cancellation before every track, so onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = ownerPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String filename = audioItem.uri;
                        boolean matches = audioItem.matches(item);
                        if (syncCache.contains(filename)) {
                            CacheItem cacheItem = syncCache.getCacheItem(filename);
                            // A record marked cached loses that mark when its file is gone.
                            if (cacheItem.cached) {
                                boolean cacheOk = owner.cachedFileExists(syncCache, cacheItem.fileName);
                                if (!cacheOk) {
                                    syncCache.setCached(filename, false);
                                    needUpdateUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheOk = owner.cachedFileExists(syncCache, cacheItem.fileName);
                                if (cacheOk) {
                                    syncCache.setCached(filename, true);
                                } else {
                                    syncCache.setState(filename, CacheItem.CacheState.NONE);
                                }
                                needUpdateUi = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED record is handed to the download queue only for
                            // downloadable items that are not live streams.
                            if (downloading &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream()) {
                                    syncCache.queueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !matches)) {
                                syncCache.setState(filename, CacheItem.CacheState.STOPPED);
                                needUpdateUi = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused; in any other state it is left alone
                        // and needs no redraw.
                        if (playingThisPlaylist && matches) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    syncCache.setState(filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    syncCache.setState(filename, CacheItem.CacheState.PLAYING);
                                }
                            } else if (service.isPaused()) {
                                syncCache.setState(filename, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            needUpdateUi = true;
                        }
                    }
                } else {
                    int count = ownerPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = ownerPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String filename = audioItem.uri;
                        if (syncCache.contains(filename)) {
                            CacheItem cacheItem = syncCache.getCacheItem(filename);
                            if (cacheItem.cached) {
                                boolean cacheOk = owner.cachedFileExists(syncCache, cacheItem.fileName);
                                if (cacheOk) {
                                    continue;
                                }
                                syncCache.setCached(filename, false);
                                needUpdateUi = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheOk = owner.cachedFileExists(syncCache, cacheItem.fileName);
                                if (cacheOk) {
                                    syncCache.setCached(filename, true);
                                } else {
                                    syncCache.setState(filename, CacheItem.CacheState.NONE);
                                }
                                needUpdateUi = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            return needUpdateUi;
        }

        /**
         * Runs on the main thread; a cancelled task never touches the list, otherwise the whole
         * list is redrawn when any record changed.
         */
        @Override
        protected final void onPostExecute(Boolean needUpdateUi) {
            if (!isCancelled()) {
                if (needUpdateUi && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's answers: a loaded or expanded playlist replaces the
     * activity's, a failed load triggers an expand, and an expand error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced. It is also true when the service
                // holds no playlist, so a service with nothing queued receives the new one.
                boolean playingThisPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // valueOf throws IllegalArgumentException for a stored name that is no RepeatMode
                // constant; OFF is used when nothing is stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist savedPlaylist =
                        Radio251730_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist takes the stored repeat and shuffle modes, is handed to the
                // service, shown and saved back to the file.
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is built again by expanding the track
            // arrays; the answer comes back as PLAYLIST_EXPANDED.
            if ("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as a load, except no save is requested here because expandPlaylist
            // already asked the manager to save after expanding; the refresh progress ends.
            if ("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingThisPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist savedPlaylist =
                        Radio251730_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            if ("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            }
            // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes the
            // UI, by ending the refresh progress.
            if ("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String text =
                        intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts; every broadcast is ignored while
     * the service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                        0);
                // valueOf throws IllegalArgumentException for an unknown state name.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the pause button and resets the progress to zero before the
                    // new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop the title is cleared unless it already shows the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws all rows so their play state indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", year "1999", no album
     * gives "Song (A, 1999)". For a URL item the location follows after a space. A track without a
     * title falls back to its location alone, with no metadata. A non-empty result is wrapped in
     * the listening_to string; an empty one stays empty.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            // With no title, the uri is used as is, without the metadata suffix; with neither, the
            // result is empty.
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null &&
                        artist.length() > 0;
                boolean hasAlbum = album != null &&
                        album.length() > 0;
                boolean hasYear = year != null &&
                        year.length() > 0;
                // Only the parts present are joined with ", ": album "B" and year "2001" give
                // "Song (B, 2001)", year alone gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // hasShareableUri decides whether the location is added; a non-empty text gets a
                // space before it.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(
                R.string.listening_to, title) : "";
    }

    /**
     * Runs the storage permission step for a ringtone, notification or alarm request, keeping the
     * request code and track index in fields across any permission dialog. Without the permission
     * it asks, after a rationale dialog if Android suggests one, and onRequestPermissionsResult
     * finishes the job; with it, the sound is set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingPermissionType = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // showConfirmDialog passes one listener for both buttons, so the switch on which
                // tells OK from Cancel; Cancel, any other button and a cancel of the dialog all
                // clear the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field rather than the parameter; both
                                        // hold the same code unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Radio251730.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode
                                        );
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface d) {
                                permissionRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // An unknown request code sets nothing, but still clears the pending fields.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Stores the pending request, then after an OK opens the system screen where the user allows
     * this package to change system settings. onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS
     * resumes the request; Cancel or a cancel of the dialog drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingPermissionType = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface d) {
                        permissionRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved playlist file no older than
     * maxAgeMillis; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.action.LOAD",
                null, this,
                Radio251730_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Radio251730_playlist.json");
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Can be called from any thread: the pending fetch is cleared at once and the dialog work is
     * posted to the main thread, where the progress dialog is removed before the info dialog opens
     * at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            fillTrackInfo(item, streamInfo);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * Fills the track info fields for one item. With stream metadata the title gets two line
     * separators and the song title, giving "Station", empty line, "Song", and the stream section
     * gets five lines: status, current and unique listeners, peak, max and bitrate. Artist, album
     * and year are always emptied, so onPrepareDialog hides their rows.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastMetadata;
        // StreamInfo.empty() is compared by identity, so only that exact object counts as having
        // no metadata.
        if (streamInfo != null &&
                streamInfo != StreamInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep +
                        streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastMetadata =
                    getString(streamInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners,
                                    streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners,
                                    streamInfo.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners,
                                    streamInfo.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate,
                                    streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastMetadata = "";
        }
        trackInfoShoutcast = shoutcastMetadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The fetch is over (Radio251730TrackInfoCallback, Radio251730ShowTrackInfoTask): nothing is pending any more.
     */
    void createTrackInfoDialog() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A newly shown track info dialog starts at the top.
     */
    void measureAndLayoutTrackInfoUI() {
        trackInfoScrollY = 0;
    }

    /**
     * The system bars stay shown while the track info dialog is up.
     */
    void setSystemUiVisibility() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null is never new, and while
     * lastBadHtml is null any non-null uri is.
     */
    private boolean isNewHtml(String html) {
        boolean isNewHTML = html != null &&
                !html.equals(lastBadHtml);
        return isNewHTML;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument; the
     * cancel listener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when isPlaying is true and the service plays this playlist;
     * otherwise the play button shows. Buttons are looked up lazily and skipped when the layout
     * lacks them.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a missing service or an empty or null name; otherwise whether the file at the
     * service's cache path exists.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * if the service is already playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist matches the activity's field, only the playback
                // state is copied before the handover.
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service playing some other list keeps it; the new playlist is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if its item still agrees with the
                    // service's current item; otherwise that item is looked up in the new list,
                    // first as an item and then by uri. An index of -1 or out of range leaves the
                    // new list's index unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist carries the service's playback state so its rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Scrolls to the row index stored in this activity's own preferences, row 0 when none is
     * stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's playback state name
     * and current index. commit writes synchronously, so the values are on disk before the
     * activity goes on.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A negative index is ignored; any other starts that track and logs a play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio251730");
    }

    /**
     * Builds the row menu only for a valid index. Each entry carries the row index as its item id;
     * the ringtone entry also needs a device with telephony, and the track info entry needs an
     * item at that index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO,
                        index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE,
                        index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND,
                        index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND,
                        index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE,
                        index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251730_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checked through the shared parentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Previous and next go to the service while it
     * plays this playlist; otherwise they only move the playlist's cursor and redraw the list, or
     * show an error when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id != R.id.play) {
                if (id != R.id.pause) {
                    if (id != R.id.stop) {
                        if (id == R.id.prev) {
                            if (isPlayingThisPlaylist()) {
                                Intent intent = new Intent(audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            } else if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else if (id == R.id.next) {
                            if (isPlayingThisPlaylist()) {
                                Intent intent = new Intent(audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            } else if (playlist != null) {
                                playlist.next(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else if (id == R.id.indicator_shuffle) {
                            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, any other mode becomes
                            // SEQUENTIAL, with a toast either way.
                            Playlist.ShuffleMode mode = currentShuffleMode();
                            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                        getString(R.string.audio_shuffle_is_on));
                            } else {
                                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                        getString(R.string.audio_shuffle_is_off));
                            }
                        } else if (id == R.id.indicator_repeat) {
                            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
                            // playlist or mode counts as OFF, so the first press gives ONE_TRACK.
                            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                                    playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    } else if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            } else {
                // Play hands the activity's playlist to the service before starting it at the
                // playlist's current index, or 0 without a playlist; with current index 4, track 4
                // plays.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio251730");
                }
            }
        }
    }

    /**
     * Handles a row menu choice: the group picks the action and the item id is the row's playlist
     * index. An item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Storing pendingItem before showDialog matters: onPrepareDialog for the progress dialog
        // reads it to start the fetch.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound entry first needs permission to write system settings; without it the
            // settings screen is shown, with it the storage permission step runs.
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemId);
                    }
                }
                break;
            // Shares the track's description, or the station name when the description is empty; a
            // missing item or playlist shows an error instead.
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a play intent for this row and hands it, wrapped in a PendingIntent, to the
            // download so playback starts once the download completes. The two PendingIntents get
            // separate codes from RequestCodes.next() so each is kept distinct.
            case 11:
                // Download the track and play it once it is cached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist itemPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (itemPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio251730_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio251730_PlaylistManager.createLoadIntent(this,
                                "Radio251730_playlist.json");
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With a bound cache service the download goes through it directly;
                            // otherwise a DOWNLOAD intent starts the service with the same
                            // autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio251730");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is started by intent with
                        // autoplay off; with one it is queued.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups simply play the row and log the play.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio251730");
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the row's stored progress to 0, stopping playback first when it is the
            // current track; the list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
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
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or by a DELETE intent when none
            // is bound.
            case 19:
                // Remove the track from the cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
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
     * Sets up the controls and the list, restores saved state, then either asks the playlist
     * manager for the playlist or builds it from the track arrays; the services are bound later in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio251730_activity_title);
        // The control bar is inflated from a stub; NO_ID as inflated id leaves the inflated layout
        // with its own id. If inflating gives no view, the stub is hidden.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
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
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean restored = false;
        // restored is true when the info dialog was showing or a fetch was pending, which changes
        // the playlist age requested below.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(bundleShowingTrackInfoKey);
            restored = showingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString(bundleLastBadHtmlKey);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(bundlePendingItemKey);
            if (pendingItem != null) {
                restored = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(bundleTrackInfoTitleKey);
            trackInfoAlbum =
                    savedInstanceState.getString(bundleTrackInfoAlbumKey);
            trackInfoArtist =
                    savedInstanceState.getString(bundleTrackInfoArtistKey);
            trackInfoYear =
                    savedInstanceState.getString(bundleTrackInfoYearKey);
            trackInfoShoutcast =
                    savedInstanceState.getString(bundleTrackInfoShoutcastKey);
            trackInfoDescription =
                    savedInstanceState.getString(bundleTrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(bundleTrackInfoScrollYKey, 0);
            statusText = savedInstanceState.getString(bundleStatusTextKey);
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean(
                    bundleProgressActionPendingKey);
            refreshNeeded = savedInstanceState.getBoolean(
                    bundleRefreshNeededKey);
            playlistExpandable = savedInstanceState.getBoolean(
                    bundlePlaylistExpandableKey);
        }
        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so a recreated activity does not auto
        // play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
                    -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is not busy, an expandable playlist is loaded from its file, asking
        // for age 0 instead of 24 hours when the dialog state was restored; any other playlist is
        // built from the four resource arrays with repeat off.
        if (!Radio251730_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio251730_track_types,
                    R.array.Radio251730_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = MAX_PLAYLIST_AGE_MILLISECONDS;
                if (showingTrackInfo || restored) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.name = "Radio251730/radio_playlist_29";
                Playlist.PlaylistBuilder filledBuilder = builder.addTracks(this,
                        R.array.Radio251730_track_files,
                        R.array.Radio251730_track_titles,
                        R.array.Radio251730_track_descriptions,
                        R.array.Radio251730_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = currentShuffleMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding: on a fresh start the flags are set from
            // the arrays, and an expand in progress shows the refresh progress; the manager's
            // broadcast brings the playlist later.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio251730_track_types,
                        R.array.Radio251730_track_files);
            }
            if (Radio251730_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's content is filled in onPrepareDialog; its
     * OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the item;
                // with no task running it does nothing.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Picks the shuffle mode from the stored "PLAYLIST_MODE" preference first, then the playlist,
     * then the service, then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name
     * that is no ShuffleMode constant.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing belongs in the action bar, the share item is always shown with its icon;
        // otherwise it is removed.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only when a refresh is possible; a progress request made before
        // the menu existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here, and the shuffle items, fall through to the
     * superclass because result is false for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio251730");
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                String actionValue = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        actionValue = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (actionValue.length() > 0) {
                                actionValue += " ";
                            }
                            actionValue += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    actionValue = describeItem(playlist.getCurrentItem());
                }
                if (actionValue.length() == 0) {
                    actionValue = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, actionValue);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                result = false;
                break;
        }
        result = result || super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Saving on every pause keeps the scroll row and track index current.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * Fills the dialog just before it shows. For the info dialog each section is shown only when
     * its text is non-empty; for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text rather than a blank
                        // line.
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would not reach the saved offset.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch stream metadata only for a uri isNewHtml accepts, otherwise
                // show with no metadata; assets are read from an asset file descriptor; anything
                // else is fetched remotely. Each task reports to a callback holding this activity
                // and the item.
                final AudioItem itemToRetrieve = pendingItem;
                if (itemToRetrieve != null) {
                    boolean isStream = itemToRetrieve.type.isLiveStream();
                    if (isStream) {
                        boolean newHtml = isNewHtml(itemToRetrieve.uri);
                        if (newHtml) {
                            pendingItem = itemToRetrieve;
                            StreamInfoTask.DownloadListener callback = new Radio251730DownloadListener(this, itemToRetrieve);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{itemToRetrieve.uri});
                        } else {
                            showTrackInfo(itemToRetrieve, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = itemToRetrieve;
                        TrackInfoCallback callback = new Radio251730TrackInfoCallback(this, itemToRetrieve);
                        if (itemToRetrieve.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String filename = itemToRetrieve.uri;
                                // The asset path joins folder and uri: folder "audio" and uri
                                // "a.mp3" give "audio/a.mp3"; an empty or null folder leaves the
                                // uri alone.
                                String audioFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio251730ShowTrackInfoTask(this, itemToRetrieve));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{itemToRetrieve.uri});
                        }
                    }
                } else {
                    // Without an item the progress dialog is removed on a later main thread turn.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Before Android 6.0 apps need no runtime permission for system settings, so the answer is
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True unless the device reports no phone type; when no TelephonyManager is available it is
     * also true.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null) {
            if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted storage permission finishes the stored request with the track index kept in
     * pendingPermissionType; an empty or denied result drops it. The pending fields are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingPermissionType,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingPermissionType,
                                RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Marks that the instance is being kept for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable playlist, returning to the activity expands it again when the manager last
     * expanded it, or reloads a saved file no older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio251730_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECONDS);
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

    /**
     * The info dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(bundlePendingItemKey, pendingItem);
        }
        savedInstanceState.putString(bundleLastBadHtmlKey, lastBadHtml);
        savedInstanceState.putBoolean(bundleShowingTrackInfoKey, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(bundleTrackInfoScrollYKey, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(bundleTrackInfoTitleKey, trackInfoTitle);
        savedInstanceState.putString(bundleTrackInfoAlbumKey, trackInfoAlbum);
        savedInstanceState.putString(bundleTrackInfoArtistKey, trackInfoArtist);
        savedInstanceState.putString(bundleTrackInfoYearKey, trackInfoYear);
        savedInstanceState.putString(bundleTrackInfoShoutcastKey, trackInfoShoutcast);
        savedInstanceState.putString(bundleTrackInfoDescriptionKey, trackInfoDescription);
        savedInstanceState.putBoolean(bundleProgressActionPendingKey, progressActionPending);
        savedInstanceState.putBoolean(bundleRefreshNeededKey, refreshNeeded);
        savedInstanceState.putBoolean(bundlePlaylistExpandableKey, playlistExpandable);
        savedInstanceState.putString(bundleStatusTextKey, statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, each once per start, then
     * registers the three local receivers and refreshes the controls. Everything here is undone in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        displayMode = PodcastPreferences.getPlayerType(this);
        if (!audioBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent service = new Intent("com.mivorio.dev513556.app519050.audio.action.START",
                        null, this, AudioService.class);
                service.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                        3);
                bindService(service, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev513556.app519050.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is busy, cancels
     * the cache sync, unbinds both services, unregisters the receivers and stops the timers.
     * Cached view references are dropped so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio251730_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * storage permission step runs for it; if not allowed, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 &&
                            pendingPermissionType != -1) {
                        setRingtoneWithPermission(
                                permissionRequestCode,
                                pendingPermissionType
                        );
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the type. It refuses, with a toast, when storage is not
     * mounted, there is no playlist or item, the item is a live stream, or a ringtone is wanted on
     * a device without telephony.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int itemType;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                itemType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                itemType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                itemType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(itemType);
    }

    /**
     * Looks the time view up on first use and skips the update if the layout has none.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Does nothing until the time view is known; otherwise stops the timer and leaves the view
     * visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Returns the seek bar and the time text to zero, looking the bar up again after onStop
     * dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Without the menu item the request is remembered and onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Shows the service's state only while it plays this playlist: the title, when the title view
     * is not yet cached, the elapsed time, and the buttons. The progress loop is removed before
     * being reposted so at most one copy of it runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1) {
                        setTimeText(TimeFormatter.format(currentSeekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(
                        audioService.isPlaying());
            }
        }
    }

    /**
     * -1 means no swatch, so the control bar keeps its background; the text color is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * statusText keeps the text so it can be saved and shown again after recreation.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist to the index, then, if the adapter has an item there and the service
     * exists, hands the playlist over and starts playback. Without a live connection it binds
     * again with the same intent and leaves the UI update to the connection callback.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi fetch the view and
            // set the new title.
            trackTitleView = null;
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Gives the manager an empty playlist with this activity's name and modes, then asks it to
     * expand the four track arrays into it and save the result to the playlist file. Refresh
     * progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio251730_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio251730/radio_playlist_29";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio251730_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio251730_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio251730_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio251730_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio251730_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251730_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or gives it the current playlist, restores the scroll row,
     * then runs a pending auto play. It plays only when the service is stopped, or paused on
     * another playlist: && binds tighter than ||. Both requests are cleared once a service exists.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio251730));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Makes the activity's playlist the manager's current one and asks it to write the playlist
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251730.PlaylistManager.action.SAVE",
                null, this, Radio251730_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Radio251730_playlist.json");
        Radio251730_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A color of -1 takes the toolbar theme's text color; if no theme is found the accent stays as
     * it was. The play, pause and stop buttons and the title and time texts all take the accent
     * color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme =
                    ThemeUtils.getThemeResId(this,
                            R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        controlColor = accentColor;
        int theme =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            controlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,
                    theme), accentColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen; empty messages
     * show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's and the service's playlists and stores it under
     * "PLAYLIST_MODE", the first place currentShuffleMode looks.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A named private preference file holding the repeat and shuffle modes; scroll state uses
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist and stores it under "REPEAT_MODE", which
     * the playlist receiver reads when a playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The active playlist might be the same as this one, but maybe it isn't.
     */
    private boolean isPlayingThisPlaylist() {
        // False when either the service or the playlist is missing; otherwise isSamePlaylist
        // decides.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
}
