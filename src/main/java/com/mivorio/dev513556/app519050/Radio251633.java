/*
 * A radio screen that lists stations from a Playlist in a RecyclerView, drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService, and mirrors the player's
 * state in play and pause buttons, a seek bar, a running time and a title line. The list is built
 * straight from resource arrays, or, when those arrays mark it expandable, loaded, expanded and
 * saved by Radio251633_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes each step, so audioService and audioCacheService may be null whenever a handler runs.
 * Track details go through progress dialog 3 while a fetch task runs and info dialog 2 filled from
 * the trackInfo fields, which outlive rotation in the saved state. Setting a ringtone passes
 * through the write-settings and storage permission steps, with pendingPermissionRequest and
 * pendingPermissionTrack carrying the request across them.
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
 * The activity is its own listener for the player buttons (onClick), row taps (onItemClick) and
 * row long-presses (onCreateContextMenu with a list position), so one instance receives every user
 * action on the screen.
 */
public class Radio251633 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * A value of -1 means unset; onCreate then takes StationNames.getDefaultIndex, and the share
     * actions use the station name at this index when no track text can be built.
     */
    int themeIndex = -1;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean isFirstRun = true;

    /**
     * Context menu group ids. Each menu item's id carries the list position, so
     * onContextItemSelected tells the actions apart by group alone; the gaps between values keep
     * groups distinct, and an unknown group goes to the base class.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET = 18;
    private static final int CONTEXT_GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * Name of the shared preferences file that keeps PLAYLIST_MODE and REPEAT_MODE; any screen
     * opening the same name reads and writes the same two values.
     */
    private static final String PLAYER_PREFERENCES = "com.mivorio.dev513556.app519050.AudioActivity";
    /**
     * Used as the name of every playlist this screen builds, whether from resources or as the
     * empty shell handed to an expand request.
     */
    private static final String CURRENT_PLAYLIST_KEY = "Radio251633/radio_playlist_65";

    /**
     * Keys for the activity's own getPreferences store, written by saveListPosition;
     * restoreListPosition reads back only the DIALOG_LIST_INDEX entry.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    private static final String PLAYER_STATE = "playerState";
    private static final String DIALOG_LIST_INDEX = "listIndex";


    private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE =
            Playlist.ShuffleMode.SEQUENTIAL;
    /**
     * File name handed to the playlist manager for load, save and expand requests, and to
     * createLoadIntent for the download-then-play path, so all of them work on the same stored
     * list.
     */
    private static final String AUDIO_PLAYLIST_FILE = "Radio251633_playlist.json";

    /**
     * Status bar colour from onToolbarSwatchReady, painted as the background of the player
     * controls.
     */
    private int toolbarSwatchColor;

    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm, as setRingtoneWithPermission maps
     * them) waiting on a permission, or -1 when none; pendingPermissionTrack holds the track
     * index, and both are always set and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers only when null, onStop unregisters and nulls, so repeated starts never
     * register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * isNewStatusHtml compares a live stream's uri with this value, and a match skips the network
     * fetch and shows title-only info; volatile, so a write on any thread is seen by the next read
     * here. Kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * These colours hold until applyToolbarColor assigns them; toolbarColor then tints the play,
     * pause and stop icons and colours the title and time text.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * Feature switches for the context menu: onCreateContextMenu adds an item only when its switch
     * is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * One Toast is made once and reused, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Null until onServiceConnected and again after onDestroy; serviceBound is true from
     * connection until onStop unbinds or the system reports a disconnect.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons as soon as the connection exists, since broadcasts
            // sent before registration were missed.
            updateNowPlaying();

            if (Radio251633.this.audioService != null) {
                // A paused player on our own playlist starts the blinking time, matching what the
                // Paused broadcast does.
                if (isPlaylistPlaying()) {
                    AudioService.PlaybackState playerState = audioService.getState();
                    if (playerState == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            // Reconciles the two lists: an empty service list is replaced by ours with autoplay
            // off; if the service already holds the same playlist, its instance is adopted here
            // and in the adapter so the current index and state come from the player.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);

                    // Let the service playlist take precedence over ours
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null)
                        pa.setPlaylist(servicePlaylist);
                }

                // A track requested by the launching intent plays once and the request is cleared,
                // so a later rebind does not replay it; autoPlayFirst instead plays index 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy nulls it.
            serviceBound = false;
        }
    };


    /**
     * Takes bindService's return value in onStart and becomes true again on connection; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop so a pass over the cache does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Points the service at the audio_cache.dat store first and merges
            // Radio251633_cache.dat after it, in that order, each time the connection is made.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio251633_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect drops any pending load along with the bound flag.
            pendingLoad = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item; progressPending records a spinner
     * request made before the menu existed so it can start once the item is found.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefreshAction;


    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean titleVisible = false;
    /**
     * Each tick flips the running time between visible and invisible by toggling titleVisible;
     * every stop path in this class also forces the view back to VISIBLE so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible
                        ? View.VISIBLE : View.INVISIBLE);

                titleVisible = !titleVisible;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True from the bindService call until onStop, so onStart does not bind twice while waiting
     * for onServiceConnected, and onStop still unbinds a connection that never completed.
     */
    private boolean bindRequested = false;

    /**
     * Mirrors the text last given to setTrackTitle; saved across recreation and compared with the
     * no_track string to decide when a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; the dialog
     * work in showTrackInfo and onPrepareDialog goes through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Index from the AutoPlayTrack extra, or -1 for none; consumed once by onServiceConnected or
     * refreshAdapter.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * True when the resource arrays allow the list to be fetched and expanded; it turns on the
     * refresh action, the save in onStop and the reload checks in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True while info dialog 2 is up; the dialog's OK and cancel clear it, and onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, saved and restored so the dialog reopens at the same
     * spot after recreation.
     */
    int trackInfoScrollY;

    /**
     * Texts for the sections of info dialog 2; an empty or null value hides that section's
     * heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The inflated body of info dialog 2, kept so bindTrackInfoViews, onPrepareDialog and
     * onSaveInstanceState can reach its views.
     */
    private View trackInfoView;

    /**
     * The item whose details are being fetched, non-null only between the request and
     * showTrackInfo or a cancel; saved as a parcelable so a recreated screen resumes the fetch.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoHolder pendingLoad;
    private LocalBroadcastManager broadcastManager;

    @Override
    protected void setContentView() {
        // Supplies the layout that the base class sets up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251633_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False tells the base class this screen does not colour its own window.
        return false;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio251633_activity_title);

        // The controls stub is inflated with the radio layout; NO_ID lets the inflated root keep
        // the id from its own layout, and a failed inflate hides the stub.
        ViewStub mediaControls = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.radio_controls);
            mediaControls.setInflatedId(ViewStub.NO_ID);

            View flipper = mediaControls.inflate();
            if (flipper == null)
                mediaControls.setVisibility(View.GONE);
        }

        // Each button is looked up only if not yet known, and gets this activity as click
        // listener, which onClick then routes by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null)
            seekBarView.setOnSeekBarChangeListener(seekListener);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate of this instance picks the default station index.
        if (themeIndex == -1)
            themeIndex = StationNames.getDefaultIndex(this);

        boolean download;

        // download ends up true when the info dialog was showing or a fetch was still pending,
        // which below forces a fresh playlist load.
        if (savedState != null) {
            download = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = download;
            lastBadHtml = savedState.getString("LastBad7Html");
            gettingTrackItem = savedState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                download = true;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // Puts the last title back on screen before the service reconnects and sends new text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");

        } else {
            download = false;
        }

        // Only a fresh launch reads AutoPlayTrack; a recreated screen keeps the intent, and
        // reading it again would replay the track after rotation.
        Intent original = getIntent();
        if (original != null && savedState == null) {
            autoPlayTrack = original.getIntExtra("AutoPlayTrack", -1);
            original.getBooleanExtra("fromNotification", false);
        }

        // Resets each onCreate; nothing in this class sets it true again.
        autoPlayFirst = false;

        // When the manager is not already busy, this call decides the source: an expandable list
        // is loaded through the manager, a fixed one is built from resource arrays here.
        if (!Radio251633_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio251633_track_types, R.array.Radio251633_track_files);
            if (playlistExpandable) {
                // Show option to update list from net
                needRefreshAction = true;

                // maxAge is 86,400,000 ms, 24 hours, for a normal start, and 0 when the info
                // dialog was showing or a fetch was pending, so the stored list counts as too old.
                long maxAge = !showingTrackInfo && !download
                        ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = CURRENT_PLAYLIST_KEY;
                builder = builder.addTracks(
                        this, R.array.Radio251633_track_files,
                        R.array.Radio251633_track_titles,
                        R.array.Radio251633_track_descriptions,
                        R.array.Radio251633_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // With the manager busy, the result comes later by broadcast; a fresh start recomputes
            // expandability, a recreated one keeps the restored flags, and an expand in progress
            // shows the spinner.
            if (savedState == null) {
                // Show option to update list from net
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio251633_track_types, R.array.Radio251633_track_files);
            }

            if (Radio251633_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor read the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Asks the manager service to read AUDIO_PLAYLIST_FILE if it is no older than duration
     * milliseconds; the answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long duration) {
        // Get the playlist in background
        Intent loader = new Intent("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.action.LOAD", null,
                this, Radio251633_PlaylistManager.class);
        loader.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        loader.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(loader);
    }

    /**
     * The current playlist is handed to the manager's static holder before the SAVE intent starts,
     * so the request and the list travel separately; PLAYLIST_SAVED is the reply.
     */
    private void savePlaylist() {
        // Save the playlist in background
        Intent loader = new Intent("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.action.SAVE", null,
                this, Radio251633_PlaylistManager.class);
        loader.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        Radio251633_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loader);
    }

    /**
     * Rebuilds the list: an empty shell with this screen's name, source, shuffle and repeat modes
     * goes to the manager's holder, and the intent names the resource arrays to fill it from.
     */
    private void expandPlaylist() {
        // The application context builds the intent so the request does not refer to this activity
        // instance.
        Intent loader = new Intent("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio251633_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = CURRENT_PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio251633_PlaylistManager.setCurrentPlaylist(builder.build());

        loader.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio251633_track_files);
        loader.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio251633_track_titles);
        loader.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio251633_track_descriptions);
        loader.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio251633_track_types);

        loader.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        // Asks the manager to save the expanded list itself, so the PLAYLIST_EXPANDED handler need
        // not call savePlaylist.
        loader.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loader);
        startRefreshAnimation();
    }

    /**
     * Installs or updates the adapter, restores the saved scroll, then runs a pending autoplay. A
     * pending track starts only when the player is stopped, or paused on another playlist; for
     * example, a player paused on this list keeps its track and the request is still consumed.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as item-click and context-menu
            // listener; later calls only swap the playlist in.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio251633));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null)
                pa.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Each start binds the services, registers the three receivers and refreshes the now-playing
     * display, mirroring the teardown in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Bind to the audio service if not already connected
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent audio = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
                    AudioService.class);
            // The start intent carries the player type the service is told to use.
            audio.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(audio, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Stays false when bindService refuses, so the next onStart tries again.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register this receiver for broadcasts from AudioService
        if (audioServiceReceiver == null) {
            // One receiver handles state, text, position, track and error broadcasts from the
            // audio service; the default category is added to match the category set on those
            // broadcasts.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // Replies from the playlist manager: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }


        // Covers the case where the service was already bound and no connection callback will
        // follow.
        updateNowPlaying();
    }

    /**
     * Runs only while the service holds our playlist: it sets the title when the title view is not
     * yet known, shows the position, restarts the one-second ticker while playing and sets the
     * button pair.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            // Get current status from service
            if (audioService.hasCurrentTrack()) {
                // Update track title and current position
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                // A position of -1 shows as "0:00".
                String currentTime = position != -1
                        ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(currentTime);

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Restart the runnable that updates the timer
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows only when playing is true and the service holds our playlist; otherwise play
     * shows. For example, a service playing another screen's list leaves this screen's play button
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button while our own playlist is playing
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Expands the refresh item's action view as a spinner; with no menu item yet, progressPending
     * asks onCreateOptionsMenu to start it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else
            progressPending = true;
    }
    /**
     * Clears progressPending even without a menu item, so a request made earlier is not replayed.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressPending = false;
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its play state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needed no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.System.canWrite(this);
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as having no telephony; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is not bound or the name is null or empty, otherwise true when
     * the file at the service's cache path exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the player's current track. If the service
     * list differs from ours and is not the same playlist as the new one, the service is left
     * alone. A null service list skips the index work and the new list is installed directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found or out of range leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state so the adapter shows the right indicator.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's replies: a loaded or expanded list replaces ours and reaches the
     * service, a missing one triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided against the old list before it is replaced: the service gets the new
                // list when it is bound and holds either no list or ours.
                boolean applyToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    applyToService = false;
                }

                // The repeat mode comes from the shared preferences with OFF as default; a stored
                // name that is not a constant makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio251633_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current list and service untouched.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Saving straight after a load writes the list back with the repeat and
                    // shuffle modes applied above.
                    savePlaylist();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // A player paused on the new list starts the blinking time, as on connection.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
                return;
            }

            if ("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored list, or one too old for the requested age, means rebuilding it from
                // the resource arrays.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean applyToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    applyToService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio251633_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner even when the manager returned no list.
                stopRefreshAnimation();
                return;
            }

            // Only the ERROR action passes this test; PLAYLIST_SAVED needs no action here.
            if (!"com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app519050.Radio251633.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING changes anything, ending the spinner that
                    // expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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
     * Receive broadcasts from the player service to update
     * item display settings such as the current track indicator
     * or running time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check the service is playing our playlist
            // We don't need start/stop events from other playlists
            if (!isPlaylistPlaying())
                return;

            // Each broadcast action has specific parameters
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                // The broadcast must carry a state name; valueOf throws when it is missing or
                // unknown.
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the display for a new track: new title, pause shown, time
                    // steady and zeroed.
                    case Preparing:
                        // Update the track title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Ensure the play button is hidden and pause is visible
                        updatePlayPauseButtons(true);

                        // Stop blinking the timer and keep it visible
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the time bar
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    // Playing also restarts the one-second ticker through updateNowPlaying.
                    case Playing:
                        // Update the running time and conditionally the highlighted item
                        updateNowPlaying();

                        // Ensure the play button is hidden and pause is visible
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // A paused player blinks the running time until a later state stops it.
                    case Paused:
                        // Ensure the play button is visible and the pause is hidden
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // The seek bar is looked up again here because onStop nulls it and no other
                    // path in this receiver restores it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks any title except the no_track text, so that text survives
                        // the stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the current-track indicator follows the
                // player.
                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null)
                    pa.notifyDataSetChanged();

            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra's value drives the seek bar, when present, and the running time; a
                // missing extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);

                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }

            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked while the player is
                // stopped and the title shows something else, so a late text broadcast does not
                // refill a title the Stopped branch cleared.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String playerError = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");

                if (playerError != null) {
                    setTrackTitle(playerError);
                }
            }
        }
    }

    /**
     * A background pass that aligns each playlist entry's cache record with the files present and
     * the player's state, returning whether any record changed so onPostExecute can redraw the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio251633 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per pass; storageAvailable is required, along with the
                // file, before a record counts as cached.
                boolean storageAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the player, the comparison item is
                    // AudioItem.empty(), so isCurrent is meant to find no entry here.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each entry, so onStop's cancel ends the pass
                    // between entries.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(current);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached whose file is gone, or when
                                // storageAvailable is false, is unmarked; a DOWNLOADED record not
                                // yet marked becomes cached when its file is present, else returns
                                // to NONE.
                                if (cached.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cached.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // With a connection, a QUEUED record is queued again when the
                                // track is downloadable and not a live stream; PLAYING or
                                // STREAMING records for tracks that are not the player's current
                                // one become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current entry gets its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused; a stopped
                            // player skips the entry with continue, leaving its record as it was.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flag is checked: a record whose file is
                    // present continues unchanged, others are unmarked or reset as above, and any
                    // record touched sets changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                                if (cached.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed to the Object result that onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or a pass with no changes leaves the list as drawn.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // Null, unless the service holds our playlist, so dragging the bar here cannot seek
            // another screen's track.
            return isPlaylistPlaying() ? audioService : null;
        }
    };

    /**
     * Ticks once a second while the service plays: it copies the position to the seek bar and time
     * text and reposts itself, stopping when the service is no longer playing; onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Restart the runnable that updates the timer
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Restart the runnable that updates the timer
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and current track are written on every pause so they survive the
        // process ending.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and later checks
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Teardown mirrors onStart: save, cancel the cache pass, unbind both services, unregister
     * receivers, stop the blink and the ticker, and drop view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Radio251633_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when only a request was made, so a connection that never completed is
        // released.
        if (serviceBound || bindRequested) {
            // disconnect from audio service
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            // Unregister this broadcast receiver
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            // Unregister this broadcast receiver
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            // Unregister this broadcast receiver
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinker != null)
            blinker.stop();
        // The time view is forced visible because the blink may have stopped while it was hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Reset internal dynamic view references
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Builds the long-press menu for a valid row: the item id of each entry is the row position,
     * which onContextItemSelected reads back. A null item gets the generic title and no track info
     * entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu cm, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                cm.setHeaderTitle(item.title);
                cm.add(
                        CONTEXT_GROUP_TRACK_INFO,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);

            } else {
                cm.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony device; notification and alarm entries
            // need only their switches.
            if (ringtoneEnabled && hasTelephony()) {
                cm.add(
                        CONTEXT_GROUP_RINGTONE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                cm.add(
                        CONTEXT_GROUP_NOTIFICATION,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                cm.add(
                        CONTEXT_GROUP_ALARM,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                cm.add(
                        CONTEXT_GROUP_SHARE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position stored by onCreateContextMenu.
        int position = item.getItemId();
        int groupId = item.getGroupId();
        Intent intent = null;

        // Handle menu options whose ID is '-1'
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (groupId) {
            case CONTEXT_GROUP_TRACK_INFO:
                // Keeps the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the actual fetch.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        gettingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            case CONTEXT_GROUP_RINGTONE:
                // Writes to system settings need the write-settings grant first; without it the
                // request is parked and the user is sent to the settings screen.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;
            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // describeNowPlaying returns empty only for an item with neither title
                            // nor uri, which then falls back to the station name.
                            String text = describeNowPlaying(track);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, themeIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Cache context menu options
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps it from matching an
                        // earlier one, which with flags 0 would be reused with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = track.title;

                        // Intent that starts playback once the download is done
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (current != null)
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
                                    current.id);

                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio251633_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }

                        Intent loader = Radio251633_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILE);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loader, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with the same autoplay intent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, autoPlayIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                                download.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(download);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio251633");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A bound cache service queues the download itself; otherwise a DOWNLOAD
                        // intent with autoplay off starts the service.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(track.uri);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; with none, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case CONTEXT_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Deletion falls back to a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService != null) {
                            audioCacheService.delete(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY_TRACK:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio251633");
                break;
            case CONTEXT_GROUP_PAUSE:
                // Pause and stop act only on the row that is current in the service's copy of our
                // playlist; other rows do nothing.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_GROUP_RESET:
                // Reset stops the player when the row is the current one and clears the row's
                // stored progress to 0 in the cache; changed marks that the rows need a redraw.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Marks the row current in our list, then, if the adapter has the item and the service is
     * bound, hands the list to the service and sends PLAY with the index; without the service only
     * the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view reference lets updateNowPlaying take the new track's title from
            // the service.
            trackTitleView = null;
            // With no connection yet, binding with the same intent brings one, and
            // onServiceConnected refreshes the display.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Builds share text from the item: the title, then any known artist, album and year in
     * brackets joined by commas, then the uri if shareable. Example: title "Jazz Hour", artist
     * "House Band", album "Live Set", no year, gives "Jazz Hour (House Band, Live Set)", which is
     * then passed to listening_to.
     */
    private String describeNowPlaying(AudioItem track) {
        String text = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = track.title;

                // Add artist, album and year if known
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum)
                            text += ", " + album;

                        if (hasYear)
                            text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    // Finish with a ")"
                    text += ")";
                }

                // Add the url if the item wants it shown
                if (track.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += track.uri;
                }
            } else {
                // An item without a title falls back to its uri.
                if (track.uri != null && track.uri.length() > 0) {
                    text = track.uri;
                }
            }
        }

        // A non-empty result is wrapped in listening_to; an empty one stays empty.
        if (text.length() > 0)
            text = getString(R.string.listening_to, text);

        return text;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio251633");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item, when enabled, is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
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

        // The refresh item stays only for expandable lists; a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            // The shuffle entries leave handled false, so the base class also sees them after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat entries count as handled only when a playlist exists; otherwise the base
                // class gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String text = "";
                // The player's now-playing text is preferred, followed by the current item's
                // shareable uri; with no current track, the current row of our list is described;
                // an empty result becomes the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String playerText = audioService.getNowPlayingText();
                    if (playerText != null && playerText.length() > 0
                            && !playerText.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, playerText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(this, themeIndex));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list opens where the user was.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio251633");

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playback state and current
     * index; commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(DIALOG_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(
                                PLAYER_STATE, playlist.playbackState.name());

                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(DIALOG_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PLAYER_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins; without one, the mode comes from our list, then the service,
     * then SEQUENTIAL. A saved name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Starts from the saved mode, if any.
        Playlist.ShuffleMode mode = null;
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to our list and the service's list and saves it, so the next
     * getPlaylistMode returns it; a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode through its setter, our list directly, and the shared preferences
     * keep it for the next load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Returns "radio_event": "Radio" lowercased plus "_event".
     */
    private static String getEventName() {
        String eventName = "Radio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings; if the
        // grant is now present and a request is parked, it continues to the storage permission
        // step, otherwise the parked request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1
                        && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Ringtone files are written to external storage, so check that permission first
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the parked ringtone type, which
                                        // onRequestPermissionsResult maps back to 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Radio251633.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }

        switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Parks the request and explains the need; OK opens the system write-settings page for this
     * package with request code 50, and any other answer or a cancel drops the request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for the ringtone type; each failure shows its own toast. On success
     * SetRingtoneService gets the item, folder and type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Does external storage exist?
        if (isExternalStorageMounted()) {
            // Do we still have our playlist?
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;
                if (item != null) {
                    // We can't set live streams as a ringtone URI
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the SetRingtoneService to copy the file to external storage
                    Intent saver = new Intent(this, SetRingtoneService.class);
                    saver.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                    saver.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    saver.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(saver);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants that setRingtone
     * receives.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int labelRes;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelRes);
    }

    // The steps of showing a file's tags, called by Radio251633TrackInfoCallback and Radio251633ShowTrackInfoTask.
    void resetTrackInfo() {
        // The fetch is over: no task is running and no item is waiting for its info.
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    void bindTrackInfoViews() {
        // An info dialog already created shows the new title at once; onPrepareDialog fills the
        // other sections when the dialog is shown.
        if (trackInfoView != null) {
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                text.setText(trackInfoTitle);
            }
        }
    }

    void prepareTrackInfoDialog() {
        // A fresh dialog starts at the top.
        trackInfoScrollY = 0;
    }

    private boolean isNewStatusHtml(String html) {
        // False for null; otherwise true when html differs from lastBadHtml.
        boolean newStatusHtml = html != null && !html.equals(lastBadHtml);
        return newStatusHtml;
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler, so callers on any
     * thread get the UI changes on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes progress dialog 3 so it is not shown beside the info dialog.
                    removeDialog(3);

                    String statusInfo;
                    // Status lines appear only for real stream info; StreamInfo.empty() or null
                    // leaves just the item title and an empty status section.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A current song title goes below the station title after two line
                        // separators.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + info.getSongTitle();
                        } else
                            trackInfoTitle = item.title;

                        // info.status is treated as a flag: any non-zero value counts as online.
                        statusInfo = getString(
                                info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        statusInfo += lineSeparator;

                        // Current and unique listeners share one formatted line, followed by peak,
                        // maximum and bitrate, each on its own line.
                        statusInfo += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        statusInfo += lineSeparator;

                        statusInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        statusInfo += lineSeparator;

                        statusInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                        statusInfo += lineSeparator;

                        statusInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        statusInfo = "";
                    }

                    trackInfoShoutcast = statusInfo;

                    // Stream info has no artist, album or year, so those sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatusHtml(item.uri);
                }
            });
    }

    /**
     * Dialog 2 shows track details in the inflated trackInfoView; dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running fetch and removes the dialog, so the next
     * showDialog(3) creates it again.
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
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Both closing paths clear the flag so onPrepareDialog and
                                // onSaveInstanceState stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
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

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts the
     * fetch that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                // An empty or missing title shows track_has_no_title.
                String trackTitle = trackInfoTitle == null || trackInfoTitle.length() == 0
                        ? getString(R.string.track_has_no_title) : trackInfoTitle;
                text.setText(trackTitle);
            }

            // Each section shows heading, rule and text only when its value is non-empty,
            // otherwise hides all three.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out; scrolling
                    // earlier would be clamped to the old height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });

                    // Description is the last section, so returning here skips nothing.
                    return;
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Picks the fetch by item type: a live stream asks the stream's status unless its uri
            // matches lastBadHtml, an asset reads the packaged file, anything else fetches the
            // remote file's tags.
            final AudioItem item = gettingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewStatusHtml(item.uri)) {
                        gettingTrackItem = item;
                        // Radio251633DownloadListener keeps a bad status page in lastBadHtml and passes the
                        // info to showTrackInfo.
                        StreamInfoTask.DownloadListener listener = new Radio251633DownloadListener(this, item);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }

                    // A live stream whose uri matches lastBadHtml gets title-only info at once.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                gettingTrackItem = item;

                // Radio251633TrackInfoCallback shows the file's tags in the info dialog.
                TrackInfoCallback listener = new Radio251633TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;

                    try {
                        String filename = item.uri;
                        // The asset path joins folder and uri: folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3"; a null or empty folder leaves the uri alone.
                        String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        if (folder != null && !"".equals(folder))
                            filename = folder + "/" + filename;

                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException error) {
                        error.printStackTrace();

                        trackInfoTask = null;
                        gettingTrackItem = null;

                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        return;
                    }
                }

                RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to fetch, the progress dialog is removed through the handler, after
            // this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its button argument; a cancel
     * goes to onCancel.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onButton,
                                         DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onButton)
                .setNegativeButton(android.R.string.cancel, onButton)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes; an empty result array means
        // the request was cancelled and nothing is set.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Whatever the result, clear out the pending request
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded: an EXPANDED status expands again, a SAVED one
        // reloads the stored file if under 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();

            // Check the playlist manager status to see if we need to reload the list
            PlaylistStatus pms = Radio251633_PlaylistManager.getStatus(this);
            if (pms == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pms == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending fetch is saved, so onCreate resumes it and loads a fresh list.
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it is showing; otherwise the last
        // stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is retained across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so it cannot deliver to a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * -1 means no status bar colour; otherwise it becomes the controls' background. The toolbar
     * colour goes to applyToolbarColor, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
        if (statusBarColor != -1) {
            toolbarSwatchColor = statusBarColor;

            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null)
                playerLayout.setBackgroundColor(toolbarSwatchColor);
        }

        applyToolbarColor(toolbarColor);
    }

    /**
     * Resolves the text colour (from the toolbar theme when -1, keeping the previous one if no
     * theme is set), derives the accent from it, then tints the play, pause and stop icons and
     * colours the title and time.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRef));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarAccentColor = toolbarColor;

        int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            // Without a toolbar theme the accent equals the text colour.
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRef), toolbarColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(toolbarColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(toolbarColor);

        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again once the base class signals a delayed load.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control taps by view id; play, pause and stop do nothing while the service is not
     * bound.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Play resumes our list's current row, 0 without a list; for example, after next
                // moved the local index to 2, play sends index 2.
                int playerIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playerIndex);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);
            } else {
                return;
            }

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio251633");
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                return;
            }
        } else if (id == R.id.prev) {
            // With the service holding our list, previous and next go to the player; otherwise
            // only our list's current index moves and the rows redraw, and a missing list shows a
            // toast.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
            // saved mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating
            // a missing list or mode as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
}
