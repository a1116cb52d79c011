package com.mivorio.dev513556.app519050;

import android.Manifest;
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import java.util.Map;

/**
 * Listens for clicks on the transport buttons and, through the two PlaylistAdapter interfaces, for
 * row clicks and row context menus, so all user input on the list and the controls arrives in this
 * class.
 */
public class Shoutcastradio_1607943263_8b20a4e8f7 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * File name the playlist manager is given for this screen's playlist; the same name goes into
     * the load, save and expand requests and into the load intent built for a download-and-play
     * action.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1607943263_8b20a4e8f7_playlist.json";

    /**
     * Prefix for the playlist name and for the per-screen cache file, and the label sent with each
     * analytics event, so changing it changes all three together.
     */
    private static final String MANAGER_NAME = "Shoutcastradio_1607943263_8b20a4e8f7";

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private String statusText;
    int accentColor = Color.WHITE;
    /**
     * permissionType and permissionItemId hold a sound-setting request that is waiting on a
     * permission dialog or the settings screen; -1 in both means nothing is pending, and every
     * exit path of that flow resets them to -1.
     */
    private int permissionType = -1;
    private int permissionItemId = -1;
    private Playlist playlist;
    /**
     * Replaced from PodcastPreferences at the start of every onStart, so this initial value holds
     * only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoHolder cacheServiceState;
    private AudioService audioService;
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColor with the theme's toolbar text color or with the swatch icon
     * color; secondaryColor is derived from it in the same method.
     */
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int secondaryColor = 0xDFFFFFFF;

    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound becomes true only in onServiceConnected; bindPending covers the gap between
     * bindService and that callback, so onStart does not bind a second time, and onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheServiceBound;
    /**
     * On connect, takes the service from the binder, refreshes the controls, reconciles the
     * service's playlist with the local one and then runs any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The null checks below allow for the binder's reference giving back no service.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null &&
                    isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service that holds this playlist but is paused keeps the elapsed time steady
                // instead of blinking.
                if (blinker != null) {
                    blinker.stop();
                }
            }
            // If the service holds a non-empty list that isSamePlaylist matches, the service's
            // instance replaces the local one and is given to the adapter, so screen and service
            // share one current index and state. An empty or missing service list is replaced by
            // the local one. A non-empty, different list stays in the service untouched.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over autoPlayFirst; both flags
                // are cleared so the request plays once. This only runs when the playlist already
                // exists; when it loads later, updatePlaylistView performs the same request
                // instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Switches for the context menu and share action; the three sound options start false, so
     * onCreateContextMenu adds no ringtone, notification or alarm entry while they stay false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Maps the audio service's local broadcasts onto the controls. Every broadcast is dropped
     * while the service holds a playlist other than this screen's, so playback started elsewhere
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // Ignore it
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // PlaybackState.valueOf throws IllegalArgumentException for a name outside the
                // enum and NullPointerException when the state extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the bar and time to zero, shows the pause button, starts
                    // blinking the time and puts the service's current title in the label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null &&
                                timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop sets the field to null. The
                    // title is blanked unless the label already shows the no-track string, so that
                    // string is not overwritten.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null &&
                                timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null &&
                                timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused stops the blinker and then forces the time visible, because stopping
                    // mid-blink could leave it hidden.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state broadcast so each row reflects the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    // While stopped, keep the title cleared
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    // The track title has changed from an existing title to no track
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect, selects the cache file named audio_cache.dat and then merges the file named
     * after MANAGER_NAME; the sync task is started only after both calls, so it walks the playlist
     * against the cache set up here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache(MANAGER_NAME + "_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1607943263_8b20a4e8f7.this;
            // execute runs doInBackground on a worker thread and onPostExecute back on the main
            // thread; onStop cancels the task.
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheServiceState = null;
        }
    };

    /**
     * Toggles the time label through the Runnable given in the constructor; the Preparing, Stopped
     * and Playing broadcasts start it and Paused stops it.
     */
    private BlinkTimer blinker;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand
     * rather than one built in place; it is saved across recreation and decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * A live-stream URL equal to this value skips the network lookup in onPrepareDialog and shows
     * empty stream info instead; it is kept across recreation in the saved state.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a spinner start requested before the menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found. needRefreshAction decides
     * whether the refresh item stays in the menu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;

    /**
     * Created in the constructor, which runs on the main thread, so posts run there; showTrackInfo
     * and the asset failure path use it to change dialogs.
     */
    private final Handler handler;
    /**
     * Track index from the launching intent, -1 for none; consumed by onServiceConnected or
     * updatePlaylistView, whichever first finds both the service and the playlist present.
     */
    private int autoPlayTrack;

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Shoutcastradio_1607943263_8b20a4e8f7_activity_title);
    }

    private static String getAnalyticsEventName() {

        // Lower-cases the literal, giving "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Runs before onCreate, so no views exist yet; the blink Runnable does nothing while
     * timeCurrentView is still null.
     */
    public Shoutcastradio_1607943263_8b20a4e8f7() {
        super();

        handler = new Handler();

        displayRotation = -1;
        autoPlayTrack = -1;

        // Toggles the visibility of the current time
        blinker = new BlinkTimer(new Runnable() {
            // The first tick hides the time: visible starts false, so INVISIBLE is applied and the
            // flag flips to true; the next tick shows it, and so on.
            private boolean visible = false;

            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    visible = !visible;
                }
            }
        });
    }

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns null unless the service holds this screen's playlist, so the seek listener gets
        // no service to seek while another playlist is loaded.
        @Override
        AudioService getAudioService() {
            return isCurrentPlaylistPlaying() ? audioService : null;
        }
    };
    /**
     * Reads the service position and queues itself again after 1000 ms while the service reports
     * playing; once playback stops the chain ends by itself. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is queued on the seek bar when it exists, otherwise on the
                        // time view.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1607943263_8b20a4e8f7_activity_title);

        // The controls layout replaces the stub; NO_ID keeps the id declared in radio_controls on
        // the inflated root instead of assigning a new one.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not set yet, and each one found sends its clicks to
        // onClick.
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
        // The seek bar gets the listener that seeks only when this screen's playlist is in the
        // service.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoredTrackInfo = false;
        // accentColor starts as Color.WHITE, so on creation it is replaced by
        // StationNames.getDefaultIndex; the share actions pass it to StationNames.getName for the
        // fallback text.
        if (accentColor == Color.WHITE) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        // The Activity instance is being recreated from a previous state
        if (savedInstanceState != null) {
            // A saved pending track item means a track-info lookup was running; restoredTrackInfo
            // then makes the playlist load below pass a maximum age of 0.
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            // Restoring the status text puts the last title back on screen without waiting for a
            // broadcast from the service.
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity, for
        // example after rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;
        // No new request is sent while the manager service is already loading or expanding; only
        // the spinner is restarted when an expansion is in progress.
        if (!Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, SOURCE_FILES_RES_ID);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean useCache = showingTrackInfo || restoredTrackInfo;
                // Example: with no track-info dialog shown or restored the request passes
                // MILLISECS_PER_DAY, 24 × 60 × 60,000 = 86,400,000 ms; with one it passes 0.
                loadPlaylist(useCache ? 0 : MILLISECS_PER_DAY);
            } else {
                // A non-expandable playlist is built from the four resource arrays on the spot,
                // with AUTOMATIC source, the saved shuffle mode, repeat off and this class as
                // owner, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = MANAGER_NAME + "/radio_playlist_62";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        SOURCE_FILES_RES_ID,
                        TRACK_TITLES_RES_ID,
                        TRACK_DESCRIPTIONS_RES_ID,
                        TRACK_TYPES_RES_ID);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed again because nothing was restored;
            // after recreation the restored values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, SOURCE_FILES_RES_ID);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);

        // Stores the default display's rotation; it stays -1 if no display is returned.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the theme's icon color to the music controls
        applyToolbarColor(Color.WHITE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    /**
     * Binds the audio and cache services and registers the three local receivers. Each step is
     * guarded so a repeated onStart does nothing twice; onStop undoes all of them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere
        // applies here.
        playerType = PodcastPreferences.getPlayerType(this);

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // Bind to media player service
        if (!serviceBound && !bindPending) {
            // bindPending is set before bindService, so a second onStart before onServiceConnected
            // does not bind again.
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
                    AudioService.class);
            // The start intent carries player type 3, the value every request in this class sends
            // to the audio service.
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's return value becomes the flag, so a failed bind is tried again on the next
        // onStart and onStop does not unbind it.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The filter lists the five actions AudioServiceReceiver handles;
            // LocalBroadcastManager delivers only broadcasts sent inside this app.
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist receiver listens for the five manager results: loaded, not loaded,
            // saved, expanded and error.
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update our UI based on whether we're playing or not
        updatePlaybackUi();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist rather than the
     * intent, and is set before startService is called.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager service to load the saved file, passing maxAgeMillisecs as the maximum age;
     * PlaylistManagerReceiver handles the resulting broadcasts and takes the list from
     * getCurrentPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Applies manager results to the screen: a loaded or expanded list replaces the local one and
     * is handed to the service when it was using the old one; errors only stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // playerRunning is computed before playlist is replaced, so it compares against
                // the old list: true when the service exists and holds either no list or the old
                // one.
                boolean playerRunning = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The user's saved repeat and shuffle modes override whatever the loaded file
                // carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already equals newPlaylist at this call, so setAudioPlaylistInline
                    // compares the service's list against the new one.
                    setAudioPlaylistInline(playlist);
                    updatePlaylistView();

                    // Save new playlist in case it has changed
                    savePlaylist();

                    // If the old one was playing, manage the new playlist in the service
                    if (playerRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // NOT_LOADED falls back to expanding the playlist from the resource arrays; that
                // request asks for the result to be saved afterwards.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same hand-over as LOADED without the explicit save, since the expand request
                // already carries SAVE_AFTER_EXPANDING; the spinner stops whether or not a list
                // came back.
                boolean playerRunning = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setAudioPlaylistInline(playlist);
                    updatePlaylistView();
                    // If the old one was playing, manage the new playlist in the service
                    if (playerRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do
            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING changes the
                // screen, by stopping the spinner. A name outside the enum makes valueOf throw.
                String statusStr = intent.getStringExtra(EXTRA_STATUS);
                if (statusStr != null) {
                    PlaylistStatus pushStatus = PlaylistStatus.valueOf(statusStr);
                    switch (pushStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, then
     * phone or non-ringtone. The first that fails shows its own toast. Example: a ringtone on a
     * device whose TelephonyManager reports PHONE_TYPE_NONE gives the wifi toast, while a
     * notification sound on the same device goes through.
     */
    private void setAsSound(int itemId, int type) {
        boolean storageMounted = isExternalStorageMounted();
        if (storageMounted) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhoneDevice() || type != SOUND_TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist's folder and the
                            // sound type as extras.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String toastStr = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, toastStr, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastStr = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, toastStr, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps SOUND_TYPE values 1, 2 and 4 to their string resources; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * An expandable playlist that is not yet saved is saved on every stop. The sync task is
     * cancelled, the services unbound and the receivers unregistered, matching onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding; the expand request carries its
        // own SAVE_AFTER_EXPANDING flag.
        final boolean needSave = playlistExpandable
                && !Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.isSavingOrExpanding(this);
        if (needSave) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker thread; a cancelled task skips onPostExecute,
            // so no list redraw follows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from media player service
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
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

        // Removes a queued progress tick from the time view so the one-second chain stops there.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Nulled so the next start looks them up again; setTrackTitle and the Stopped case find
        // them by id when needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in the track it currently
     * holds, and copies its playback state onto the new list.
     */
    private void setAudioPlaylistInline(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPl = audioService.getPlaylist();
            if (oldPl != null) {
                Playlist.prepare();
                // When the service's list does not match, it must still be the same playlist by
                // isSamePlaylist; a different playlist returns without touching the service.
                if (!oldPl.matches(playlist)) {
                    if (!oldPl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Verify current position hasn't changed
                    int currentIndex = oldPl.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(oldPl.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Playlist may have been reloaded with different ordering
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Playlist may have been reloaded with different URIs
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list copies the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Repeat and shuffle modes live in one preferences file under a fixed name, separate from the
     * per-activity file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then the local list's mode, then the service's, then SEQUENTIAL.
     * Example: nothing saved and no playlist yet, with the service bound, gives the service's
     * mode. A saved name outside ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode val = null;
        String saved = getAudioPreferences().getString(PLAYLIST_MODE_PREF, null);
        if (saved != null) {
            val = Playlist.ShuffleMode.valueOf(saved);
        }
        if (val == null) {
            if (playlist != null) {
                val = playlist.shuffleMode;
            } else if (audioService != null) {
                val = audioService.getShuffleMode();
            } else {
                val = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return val;
    }


    /**
     * Defaults to OFF when nothing is saved; a saved name outside RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Seeds the manager with a playlist built without tracks but with the name, source, saved
     * shuffle mode, repeat off and owner, then sends the four resource array ids and the file
     * name. The spinner starts here and stops on the EXPANDED or ERROR_EXPANDING broadcast or in
     * onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = MANAGER_NAME + "/radio_playlist_62";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", SOURCE_FILES_RES_ID);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RES_ID);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                TRACK_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Applies the mode to the local list and to the service's list, which can be a different
     * object, then writes it with commit, which finishes before returning; a null or empty message
     * shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = newMode;
        }
        // Save it so we can restore it later in another instance
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_PREF, newMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the repeat mode through setRepeatMode, then the local list and the
     * preferences are updated as the shuffle mode is.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // Save it so we can restore it later in another instance
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREF, newMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playback details are written on each pause so a later
        // updatePlaylistView can restore them.
        saveListPosition();

        // Cleared on every pause after being set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; the next
        // onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the track-info task, drops the pending item and the service reference, and stops
        // the blinker before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share action enabled the item is pinned to the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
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

        // The refresh item stays only while needRefreshAction is set; a spinner start deferred
        // before the menu existed begins now that refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private boolean canWriteSystemSettings() {
        // Below API 23 writing system settings needs no runtime grant, so this is true there
        // without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventProcessed;

        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // This screen has no current-track jump; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventProcessed = true;
                break;
            // The scroll position is saved first so restoreListPosition puts the user back once
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", MANAGER_NAME);
                eventProcessed = true;
                break;
            // Each repeat item needs a playlist; without one it reports false and falls through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventProcessed = true;
                    break;
                }
                eventProcessed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventProcessed = true;
                    break;
                }
                eventProcessed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventProcessed = true;
                    break;
                }
                eventProcessed = false;
                break;
            case R.id.share:
                // The label comes from the first source with text: the service's current title
                // (unless it is the no-track string) plus the URI of a remote item, else
                // buildTrackLabel of the local current item, else the station name. Example: title
                // "Jazz" on a remote item gives listening_to of "Jazz" followed by a space and its
                // URI.
                String label = "";
                if (audioService != null
                        && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += audioItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(playlist.getCurrentItem());
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(sendIntent);
                eventProcessed = true;
                break;
            // Both shuffle items apply the mode but return false, so the superclass also receives
            // them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                eventProcessed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                eventProcessed = false;
                break;
            // Stop goes to the service as a started-service intent with its stop action; nothing
            // happens without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                eventProcessed = true;
                break;
            default:
                eventProcessed = false;
                break;
        }

        return eventProcessed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the local playlist to the service and asks it to play the current index, or 0
        // when there is no playlist; nothing happens while the service is missing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", MANAGER_NAME);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only while it holds this playlist;
            // otherwise they only move the local list's cursor and redraw the rows, without
            // starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, and the toast names
            // the state just chosen.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                String msg = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, msg);
            } else {
                String msg = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        } else if (id == R.id.indicator_repeat) {
            String msg;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist or no
            // mode it counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                case ONE_TRACK:
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;
                case ALL_TRACKS:
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks the time view up on first use, so it also works after onStop or before the controls
     * were bound.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Found by id when first needed; any of them can be null when the layout lacks that view, and
     * each use checks first.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Does nothing unless the service holds this playlist. With a current track it sets the title
     * only when trackTitleView was cleared, shows the time, and restarts the progress chain while
     * playing; without one it shows 0:00. The play and pause buttons are updated in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null
                && isCurrentPlaylistPlaying()) {
            boolean hasTrack = audioService.hasCurrentTrack();
            if (hasTrack) {
                if (trackTitleView == null) {
                    String title = audioService.getTrackTitle();
                    setTrackTitle(title);
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps one chain of progress ticks alive instead
                        // of adding a second.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * statusText keeps the title for onSaveInstanceState and for the no-track comparisons in the
     * receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", MANAGER_NAME);
    }

    /**
     * Moves the local cursor first; then, if the adapter has an item at i and the service exists,
     * hands over the list and sends a play request for index i.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, i);
            startService(intent);
            // Clearing trackTitleView makes updatePlaybackUi set the title again for the new
            // track.
            trackTitleView = null;
            // A service that is known but not bound is bound again with the same play intent, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Radio");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int iconColor) {
        if (primaryColor != Color.WHITE) {
            // Apply the swatch color to the music controls
            toolbarColor = primaryColor;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    /**
     * WHITE asks for the toolbar theme's text color, and when the theme attribute resolves to 0
     * the current iconColor stays. secondaryColor starts as the icon color and becomes the theme's
     * accent when a toolbar theme exists. The icon color tints play, pause and stop with SRC_IN
     * and colors the title and time text.
     */
    private void applyToolbarColor(int iColor) {
        if (iColor == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                iColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                iconColor = iColor;
            }
        } else {
            iconColor = iColor;
        }
        secondaryColor = iconColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), iconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(iconColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(iconColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playerIsPlaying) {
        // The pause button shows only when the service is playing this playlist; exactly one of
        // play and pause is visible whenever both views exist.
        boolean showPause = playerIsPlaying && isCurrentPlaylistPlaying();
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
     * Scrolls to the row saved by saveListPosition, or 0 when none was saved, using this
     * activity's own preferences file.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(BUNDLE_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible (NO_POSITION); with
     * a playlist it also stores the playback state name and the current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(BUNDLE_KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(BUNDLE_KEY_PLAYER_STATE,
                                playlist.playbackState.name());
                        prefsEditor.putInt(BUNDLE_KEY_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position before any auto-play.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1607943263_8b20a4e8f7);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist pl = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(pl);
                    // Auto-play starts only when the service is stopped, or paused on a different
                    // playlist; either way the request is cleared so it is not tried again.
                    // Example: with the service paused on this same list nothing plays and
                    // autoPlayTrack becomes -1.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    Playlist pl = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(pl);
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_ID_RINGTONE: {
                // If the permission request is canceled, the array is empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, SOUND_TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_ID_NOTIFICATION_SOUND: {
                // If the permission request is canceled, the array is empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, SOUND_TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ID_ALARM_SOUND: {
                // If the permission request is canceled, the array is empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, SOUND_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionType = -1;
        permissionItemId = -1;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True whenever the service holds a list that isSamePlaylist matches, whatever its playback
     * state, paused and stopped included.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False for a missing service or a null or empty key; otherwise true when a file exists at the
     * cache path for the key.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String key) {
        return cacheService != null
                && key != null
                && key.length() > 0
                && new File(cacheService.getCachePath(key)).exists();
    }

    /**
     * showingTrackInfo is true while the details dialog is open; the strings below hold its
     * sections and trackInfoScrollY the scroll offset, all kept across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; set from the context menu, saved across recreation,
     * and cleared when a result, failure or cancel arrives.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // Save current scroll height
            View svTrackInfo = trackInfoView.findViewById(R.id.scrollview);
            if (svTrackInfo != null) {
                // The scroll offset is read only while the details dialog and its view exist;
                // otherwise no offset is written.
                trackInfoScrollY = svTrackInfo.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    private boolean isNewHtml(String url) {
        // True for a non-null URL that differs from lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    void hideLoadingState() {
        trackInfoTask = null;
    }

    void prepareTrackDialog() {
        pendingTrackItem = null;
    }

    void updateTrackViews() {
        // Resets the stored scroll offset to the top of the description.
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task and pending item at once, then builds the dialog text and opens the details
     * dialog on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog drops the managed instance, so the next
                    // showDialog builds it again from onCreateDialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String info;
                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as having no stream info.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a song title, the section title becomes the item title, two line
                        // separators and the song title; without one it is the item title alone.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads online and 0 offline; four lines follow with
                        // current and unique listeners, peak, maximum and bitrate, joined by the
                        // platform line separator.
                        int statusId = streamInfo.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        info = getString(statusId) + nl
                                + getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners,
                                streamInfo.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners) + nl
                                + getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year are set blank, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_DETAILS);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast and replaces its text, so each new message replaces the shown one instead
     * of waiting behind it.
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_DETAILS: {
                // Each section (artist, album, year, stream info, description) shows its heading,
                // rule and text only when its string is non-empty and hides all three otherwise;
                // an empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tvTitle != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tvTitle.setText(trackInfoTitle);
                        } else {
                            tvTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View tvArtistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View vArtistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (tvArtistHeading != null) {
                            tvArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (vArtistLine != null) {
                            vArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (tvArtist != null) {
                            tvArtist.setText(trackInfoArtist);
                            tvArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvArtistHeading != null) {
                            tvArtistHeading.setVisibility(View.GONE);
                        }
                        if (vArtistLine != null) {
                            vArtistLine.setVisibility(View.GONE);
                        }
                        if (tvArtist != null) {
                            tvArtist.setVisibility(View.GONE);
                        }
                    }

                    View tvAlbumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View vAlbumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (tvAlbumHeading != null) {
                            tvAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (vAlbumLine != null) {
                            vAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (tvAlbum != null) {
                            tvAlbum.setText(trackInfoAlbum);
                            tvAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvAlbumHeading != null) {
                            tvAlbumHeading.setVisibility(View.GONE);
                        }
                        if (vAlbumLine != null) {
                            vAlbumLine.setVisibility(View.GONE);
                        }
                        if (tvAlbum != null) {
                            tvAlbum.setVisibility(View.GONE);
                        }
                    }

                    View tvYearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View vYearLine = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (tvYearHeading != null) {
                            tvYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (vYearLine != null) {
                            vYearLine.setVisibility(View.VISIBLE);
                        }
                        if (tvYear != null) {
                            tvYear.setText(trackInfoYear);
                            tvYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvYearHeading != null) {
                            tvYearHeading.setVisibility(View.GONE);
                        }
                        if (vYearLine != null) {
                            vYearLine.setVisibility(View.GONE);
                        }
                        if (tvYear != null) {
                            tvYear.setVisibility(View.GONE);
                        }
                    }

                    View tvShoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View vShoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (tvShoutcastHeading != null) {
                            tvShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (vShoutcastLine != null) {
                            vShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tvShoutcast != null) {
                            tvShoutcast.setText(trackInfoShoutcast);
                            tvShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvShoutcastHeading != null) {
                            tvShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (vShoutcastLine != null) {
                            vShoutcastLine.setVisibility(View.GONE);
                        }
                        if (tvShoutcast != null) {
                            tvShoutcast.setVisibility(View.GONE);
                        }
                    }

                    View tvDescriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View vDescriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (tvDescriptionHeading != null) {
                            tvDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (vDescriptionLine != null) {
                            vDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tvDescription != null) {
                            tvDescription.setText(trackInfoDescription);
                            tvDescription.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView svTrackInfo = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (svTrackInfo != null) {
                                // Posting waits until the new text has been laid out, so the
                                // stored offset applies to the full content height.
                                svTrackInfo.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        svTrackInfo.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (tvDescriptionHeading != null) {
                            tvDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (vDescriptionLine != null) {
                            vDescriptionLine.setVisibility(View.GONE);
                        }
                        if (tvDescription != null) {
                            tvDescription.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Live streams use StreamInfoTask unless the URL equals lastBadHtml, in which case
                // empty info is shown at once; assets go through AssetInfoTask and other items
                // through RemoteTrackInfoTask.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.DownloadListener trackInfoListener = new Shoutcastradio_1607943263_8b20a4e8f7_DownloadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new Shoutcastradio_1607943263_8b20a4e8f7_TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetPath = item.uri;
                                // Example: folder "audio" and uri "x.mp3" open "audio/x.mp3"; a
                                // null or empty folder opens the uri as it is. Without a playlist
                                // the default audio folder is used.
                                String audioFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                String path = audioFolder != null && !"".equals(audioFolder)
                                        ? audioFolder + "/" + assetPath : assetPath;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                final AudioItem itemRef = item;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            if (itemRef != null) {
                                                trackInfoTitle = itemRef.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = itemRef.description;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO_DETAILS);
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed right away.
                    final Handler handler = this.handler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone device, matching the check in setAsSound.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Example: title "Song", album "A", artist "B" and year "1999" give "Song (A, B, 1999)";
     * artist and year alone give "Song (B, 1999)"; a remote item adds a space and its URI. Without
     * a title the URI alone is used. A non-empty result is wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    String uri = item.uri;
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += uri;
                }
                result = trackTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the position of the track in the playlist
        int position = item.getItemId();
        // NO_POSITION (-1) goes straight to the superclass.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the item and opens the progress dialog, whose onPrepareDialog starts the
            // lookup.
            case GROUP_ID_TRACK_INFO: {
                if (playlist != null) {
                    final AudioItem attachItem = playlist.getItem(position);
                    if (attachItem != null) {
                        pendingTrackItem = attachItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            // Each sound choice first needs write-settings access, which canWriteSystemSettings
            // grants below API 23, then the storage check in setSoundWithPermissionCheck.
            case GROUP_ID_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermissionCheck(GROUP_ID_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_ID_RINGTONE, position);
                    }
                }
                break;
            }
            case GROUP_ID_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermissionCheck(GROUP_ID_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_ID_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case GROUP_ID_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermissionCheck(GROUP_ID_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_ID_ALARM_SOUND, position);
                    }
                }
                break;
            }
            // The share text comes from buildTrackLabel, or the station name when that gives
            // nothing; a missing item or playlist shows a toast and no share sheet.
            case GROUP_ID_SHARE: {
                if (shareTrackEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem pItem = playlist.getItem(position);
                        if (pItem != null) {
                            String title;
                            String trackTitle = buildTrackLabel(pItem);
                            if (trackTitle.length() != 0) {
                                title = trackTitle;
                            } else {
                                title = getString(R.string.listening_to,
                                        StationNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case GROUP_ID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem pItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be downloaded.
                    if (pItem != null && pItem.isDownloadable() && !pItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so two with equal intents but different extras stay separate instead of
                        // replacing one another.
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = pItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.buildLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request goes out as a started-service intent with AUTOPLAY true
                            // and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(pItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", pItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", MANAGER_NAME);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case GROUP_ID_DOWNLOAD_ADD: {
                if (playlist != null) {
                    AudioItem pItem = playlist.getItem(position);
                    if (pItem != null
                            && pItem.isDownloadable()
                            && !pItem.type.isLiveStream()) {
                        // Without a bound cache service the download is started through an intent
                        // with AUTOPLAY false; otherwise it is queued in the service.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", pItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(pItem.uri);
                        }
                    }
                }
                break;
            }
            case GROUP_ID_DOWNLOAD_CANCEL: {
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem pItem = playlist.getItem(position);
                    if (pItem != null) {
                        cacheService.cancelDownload(pItem.uri);
                    }
                }
                break;
            }
            case GROUP_ID_PLAY:
            case GROUP_ID_RESUME: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", MANAGER_NAME);
                break;
            }
            case GROUP_ID_PAUSE: {
                // Pause and stop act only when the row is the service's current track in this
                // playlist.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case GROUP_ID_STOP: {
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case GROUP_ID_CACHE_ADD: {
                // If the row is playing now, playback stops before its cache progress is reset to
                // 0; otherwise the reset needs a bound cache service. The first branch sets queued
                // even when the cache service is null, so the list is still redrawn.
                boolean queued = false;
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (samePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        queued = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        queued = true;
                    }
                    // Change view to show it queued for download
                    if (queued) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case GROUP_ID_CACHE_REMOVE: {
                if (playlist != null) {
                    AudioItem pItem = playlist.getItem(position);
                    if (pItem != null) {
                        // Deletion goes to a bound cache service directly, otherwise through a
                        // DELETE intent with the item's URI.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", pItem.uri);
                            startService(intent);
                        } else {
                            cacheService.delete(pItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the request before anything asynchronous starts, so the permission result and dialog
     * callbacks can finish it; with storage access already granted the sound is applied at once
     * and the record cleared.
     */
    private void setSoundWithPermissionCheck(int setSoundType, int position) {
        permissionType = setSoundType;
        permissionItemId = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button requests the permission with permissionType as the
            // request code; cancel or dismissal clears the record.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Shoutcastradio_1607943263_8b20a4e8f7.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionType = -1;
                                        permissionItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionItemId = -1;
                            }
                        }
                );
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    setSoundType);
            return;
        }
        // Group 1 maps to SOUND_TYPE_RINGTONE (1), group 2 to SOUND_TYPE_NOTIFICATION (2) and
        // group 3 to SOUND_TYPE_ALARM (4).
        switch (setSoundType) {
            case GROUP_ID_RINGTONE:
                setAsSound(position, SOUND_TYPE_RINGTONE);
                break;
            case GROUP_ID_NOTIFICATION_SOUND:
                setAsSound(position, SOUND_TYPE_NOTIFICATION);
                break;
            case GROUP_ID_ALARM_SOUND:
                setAsSound(position, SOUND_TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionType = -1;
        permissionItemId = -1;
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    static final int REQUEST_MODIFY_SYSTEM = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_MODIFY_SYSTEM) {
            if (canWriteSystemSettings()) {
                if (permissionType != -1 && permissionItemId != -1) {
                    setSoundWithPermissionCheck(permissionType, permissionItemId);
                }
            } else {
                permissionType = -1;
                permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void requestWriteSettingsPermission(int setSoundType, int position) {
        // The request is recorded first because the result arrives later in onActivityResult.
        permissionType = setSoundType;
        permissionItemId = position;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen opens for this app's package.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, REQUEST_MODIFY_SYSTEM);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionItemId = -1;
                    }
                });
    }

    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons use the same listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Keys for the saved instance state; listIndex, playerState and currentTrack are written to
     * the activity's preferences file instead.
     */
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_LIST_INDEX = "listIndex";
    private static final String BUNDLE_KEY_PLAYER_STATE = "playerState";
    private static final String BUNDLE_KEY_CURRENT_TRACK = "currentTrack";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Preference keys holding enum names for the repeat and shuffle modes.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Extras read by the playlist manager service.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions PlaylistManagerReceiver listens for, each scoped to this screen's manager.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1607943263_8b20a4e8f7.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev513556.app519050.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev513556.app519050.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_DETAILS = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Sound types 1, 2 and 4 differ from the group ids 1, 2 and 3 that request them; alarm is
     * group 3 but sound type 4.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    private static final int MILLISECS_PER_MINUTE = 60 * 1000;
    /**
     * MILLISECS_PER_DAY is 24 × 60 × 60,000 = 86,400,000, which fits in an int.
     */
    private static final int MILLISECS_PER_DAY = 24 * 60 * MILLISECS_PER_MINUTE;

    /**
     * Context-menu group ids; 1 to 3 also serve as permission request codes.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;

    /**
     * Groups for the download, transport and cache actions handled in onContextItemSelected.
     */
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD_ADD = 12;
    private static final int GROUP_ID_DOWNLOAD_CANCEL = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_RESUME = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_CACHE_ADD = 18;
    private static final int GROUP_ID_CACHE_REMOVE = 19;

    /**
     * The four string arrays that describe the tracks; they feed the inline builder, the
     * expandable check and the expand request.
     */
    private static final int SOURCE_FILES_RES_ID =
            R.array.Shoutcastradio_1607943263_8b20a4e8f7_track_files;
    private static final int TRACK_TITLES_RES_ID =
            R.array.Shoutcastradio_1607943263_8b20a4e8f7_track_titles;
    private static final int TRACK_DESCRIPTIONS_RES_ID =
            R.array.Shoutcastradio_1607943263_8b20a4e8f7_track_descriptions;
    private static final int TRACK_TYPES_RES_ID =
            R.array.Shoutcastradio_1607943263_8b20a4e8f7_track_types;

    /**
     * Set in cacheConnection and nulled in onStop; while it is null the context actions fall back
     * to started-service intents.
     */
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the player's
     * state in the background, returning whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Shoutcastradio_1607943263_8b20a4e8f7 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refresh = false;
            final AudioCacheService cache = activity.cacheService;
            if (currentPlaylist != null && cache != null) {
                // Queued downloads are restarted only when NetworkState.isWifi reports true.
                boolean canDownload = NetworkState.isWifi();
                final AudioService player = activity.audioService;
                if (player != null) {
                    boolean playingSamePlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    // currentItem is empty unless playing this playlist
                    AudioItem currentItem = playingSamePlaylist
                            ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (cache.contains(uri)) {
                                CacheItem entry = cache.getCacheItem(uri);
                                // Pinned entries lose the pin when the cached file is gone.
                                if (entry.cached) {
                                    if (!activity.isCachedFileAvailable(cache, entry.fileName)) {
                                        cache.setCached(uri, false);
                                        refresh = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cache, entry.fileName)) {
                                        cache.setCached(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState cacheState = entry.state;
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingSamePlaylist || !isCurrentItem)) {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING while playing and PAUSED
                            // while paused; any other player state leaves it unchanged.
                            if (playingSamePlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (player.isPlaying()) {
                                    cacheState = player.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setState(uri, cacheState);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run: a cached entry whose file is gone
                    // loses the flag, and a DOWNLOADED entry becomes cached or NONE by its file.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.contains(uri)) {
                                CacheItem entry = cache.getCacheItem(uri);
                                if (entry.cached) {
                                    if (activity.isCachedFileAvailable(cache, entry.fileName)) {
                                        continue;
                                    }
                                    cache.setCached(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cache, entry.fileName)) {
                                        cache.setCached(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the rows are redrawn only when the task was not cancelled,
            // something changed and the list view exists.
            Boolean refresh = (Boolean) result;
            if (!isCancelled()
                    && refresh
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_DETAILS: {
                LayoutInflater li = LayoutInflater.from(this);
                // The details view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel clears showingTrackInfo, so the flag is
                                // saved false and a later onCreate loads with the one-day age.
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
            }
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog pDlg = new ProgressDialog(this);
                dialog = pDlg;
                pDlg.setMessage(getString(R.string.getting_track_info));
                pDlg.setIndeterminate(true);
                pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs stops the task, drops the pending item
                        // and removes the dialog so it is built fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Expanding the refresh item's action view shows the spinner; before onCreateOptionsMenu has
     * set refreshMenuItem, the start is deferred through startProgressWhenReady.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start the spinner later
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        // Also clears any deferred start, so a menu created later does not show the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

}
