/*
 * Runs a radio screen: a RecyclerView of tracks whose controls drive a bound AudioService, while a
 * bound AudioCacheService tracks per-track download state and a playlist manager service loads,
 * expands and saves the list. A non-expandable playlist is built at once from resource arrays. An
 * expandable one is requested from the manager, and PlaylistManagerReceiver adopts the broadcast
 * result, aligns the service through syncServicePlaylist and refreshes the adapter. onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters, so
 * bindings exist only between those calls. Track info is fetched while a progress dialog is
 * prepared and shown in a second dialog, and ringtone actions pass permission checks first.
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
 * Handles clicks on the transport buttons itself and receives row clicks and context-menu creation
 * from PlaylistAdapter. setupAdapter passes this activity as the adapter's first three constructor
 * arguments.
 */
public class Radio263443 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private TrackInfoHolder cacheListener;
    /**
     * The list shown on screen. It is replaced by the service's own instance when both describe
     * the same playlist, and by each playlist the manager loads or expands. CacheSyncTask reads it
     * from its background thread.
     */
    private Playlist playlist;
    /**
     * True when the track resource arrays need expanding by the manager. It chooses between
     * building the playlist directly in onCreate and loading it through the manager. It also gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Null while the menu has not been created or when the refresh action was removed. In that
     * case showRefreshProgress only records progressActionPending.
     */
    private MenuItem refreshMenuItem;
    private boolean progressActionPending; // If Refresh action not ready when we want to start progress, we delay until we can
    private boolean refreshNeeded; // Need to show Refresh action

    /**
     * Filled from the binder in onServiceConnected and only cleared in onDestroy. Most methods
     * test it for null rather than relying on serviceConnected.
     */
    private AudioService audioService;
    private boolean serviceConnected = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time. onStop unbinds when either this flag or serviceConnected is set, and
     * clears both.
     */
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    /**
     * Holds what bindService returned in onStart, so onStop unbinds only a binding that was
     * actually made. The connection callbacks also set and clear it.
     */
    private boolean cacheBound;

    /**
     * Each receiver field is non-null only while registered with broadcastManager. onStart
     * registers one only when its field is null, and onStop unregisters it and nulls the field, so
     * no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * Created fresh on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found lazily by setTrackTitle. playTrack and onStop null it, and updateNowPlaying writes the
     * service's title only while this field is null.
     */
    private TextView trackTitleView;
    /**
     * Looked up again in onStart and nulled in onStop. progressUpdater and the position broadcast
     * update only the time text while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private static boolean firstRunPending = true;

    private final static String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private final static String SAVED_PROGRESS_ACTION_PENDING = "StartProgressWhenActionReady";
    private final static String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Passed to StationNames.getName to word the share text when no track text can be built.
     */
    int stationId = -1;//-1 if not set

    private static ParentChecker ThemeChecker = new ParentChecker();
    /**
     * Both fields hold -1 when no ringtone action is waiting. A request stores the context-menu
     * group here (1 ringtone, 2 notification, 3 alarm) and the list position in
     * pendingRingtoneType. That way the choice survives the trip to the settings screen or the
     * permission prompt. The paths that finish or abandon the request reset both fields.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /** Track info view for retained instance */
    private View trackInfoView;
    /** Scroll amount in track info view for retained instance */
    int trackInfoScrollY;
    /** Title of current track for retained instance */
    String trackInfoTitle;
    /** Album of current track for retained instance */
    String trackInfoAlbum;
    /** Artist of current track for retained instance */
    String trackInfoArtist;
    /** Year of current track for retained instance */
    String trackInfoYear;
    /** Shoutcast data of current track for retained instance */
    String trackInfoShoutcast;
    /** Description of current track for retained instance */
    String trackInfoDescription;
    /** Current track item if getting info for retained instance */
    AudioItem pendingTrackItem;
    /** Task for getting track info for retained instance */
    TrackInfoTask trackInfoTask;
    /** Whether we are showing track info for retained instance */
    boolean showingTrackInfo;
    /** Stream URL that is not looked up again, for retained instance */
    volatile String lastBadHtml;

    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state and compared with the no_track string to decide whether a stop or a
     * text change should blank the title.
     */
    private String statusText;
    /**
     * A single Toast is created on first use and reused, with its text replaced on each showToast
     * call.
     */
    private Toast toast = null;
    /**
     * The visibility that the next blinker tick applies to the time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there. The info
     * callbacks use it to swap dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * When true, the first point where both the service and the playlist are ready starts track 0.
     * onCreate sets it false, and each place that acts on it clears it.
     */
    private boolean resumeFromStart;
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent, or -1. Whichever of onServiceConnected and
     * setupAdapter finds both service and playlist first uses it and resets it to -1, so it is
     * used once.
     */
    private int autoPlayTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef holder. The steps below still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            updateNowPlaying();
            // A service already paused on this playlist restarts the paused-time blinking that
            // onStop turned off.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service holds a non-empty copy of the same
                // playlist, this activity adopts that instance so its current index and state show
                // in the list. If the service holds nothing, it is given this playlist. If it
                // holds a different non-empty playlist, neither side is changed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play index wins over resumeFromStart. The return skips the
                // track-0 start, so only one play request is sent.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                    return;
                }
                if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache is switched to audio_cache.dat and this screen's cache file is merged into
            // it before CacheSyncTask starts, so the sync reads the entries those calls leave.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio263443_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio263443.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /** Toggles the current time view to make it blink while paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Shows the time when blinkVisible is true and hides it otherwise, then flips the
                // flag, so successive ticks alternate visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the playback position once a second while playing */
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // The seek listener can act through the service only while the service is playing this
            // activity's playlist; otherwise it gets null.
            return isPlaylistActive() ? audioService : null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position once per run and reposts itself after 1000 ms only while the
            // service reports playing, so the loop ends by itself on pause or stop. A position of
            // -1 means none, and the time then shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        // Here the bar receives -1 as its progress while the text shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is updated and the next run is posted on
                // that view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(formatTime(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler view, which onCreate uses without a null check.
        setContentView(R.layout.audio_main);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here because onStart, which runs after onCreate, registers every receiver through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio263443_activity_title);

        // The controls stub is filled with radio_controls. NO_ID as the inflated id leaves the
        // inflated root with the id from its own layout. If nothing was inflated, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if still null and is given this activity as its click
        // listener. updatePlayPauseButtons repeats the same lazy lookup.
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
        // Only the listener is attached here; the seekBar field itself is assigned in onStart.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean wantTrackInfo = false;
        // Restores state after recreation. wantTrackInfo becomes true when the info dialog was
        // open or an info fetch was still pending. It later forces the playlist load to use a
        // maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wantTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wantTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // The restored status text is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean(SAVED_PROGRESS_ACTION_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }
        final Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not trigger the
        // auto-play track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        resumeFromStart = false;
        // When the manager is not already busy, the playlist is produced here. An expandable
        // playlist is loaded from its saved file, accepting a copy up to 86400000 ms (one day)
        // old, or with age 0 when track info was showing or pending.
        if (!Radio263443_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio263443_track_types, R.array.Radio263443_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !wantTrackInfo ? 86400000L : 0L);
            } else {
                // Otherwise the list is built synchronously from the four resource arrays with the
                // saved shuffle mode and repeat off. The adapter is therefore set here and not
                // through a manager broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio263443/radio_playlist_102";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(Radio263443.this,
                        R.array.Radio263443_track_files,
                        R.array.Radio263443_track_titles,
                        R.array.Radio263443_track_descriptions,
                        R.array.Radio263443_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // The manager is busy, so the playlist will arrive by broadcast. On a fresh start the
            // expandable and refresh flags are computed here; after recreation the restored values
            // are kept. A running expansion shows the refresh progress, or defers it until the
            // menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio263443_track_types, R.array.Radio263443_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio263443_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch colour, so applyToolbarColor falls back to the toolbar theme's text
        // colour.
        final int swatchPrimaryColor = -1;
        applyToolbarColor(swatchPrimaryColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return ThemeChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263443_activity_title);
    }

    /**
     * Lower-cases Radio and appends _event, giving radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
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
        // The refresh item is kept only when refreshNeeded is set. Holding a reference to it lets
        // showRefreshProgress expand it, and a progress request made before the menu existed is
        // applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                showRefreshProgress();
            }
        } else {
            // With the item removed, the reference is cleared so later progress calls only set the
            // pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean completed = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first, so setupAdapter restores it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio263443");
                completed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is delivered as a start command with the service's stop action rather
                    // than a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                completed = true;
                break;
            }
            // The shuffle cases leave completed false, so super.onOptionsItemSelected also
            // receives these items.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat items count as handled only when a playlist exists; otherwise they go on to
            // super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    completed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    completed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    completed = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This screen always answers the go-to-current-track item with the
                // no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                completed = true;
                break;
            }
            // Share text is taken, in order, from the service's current track, then this
            // playlist's current item, then the station name. For example, a service title Song
            // with shareable uri U gives the listening_to text for Song followed by a space and U.
            // A title equal to the no_track string is not used.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service is missing or has no current track.
                    // buildNowPlayingText can still return an empty string, which falls through to
                    // the station name.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                completed = true;
                break;
            }
            default:
                break;
        }

        if (completed) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * progressActionPending so onCreateOptionsMenu applies the progress once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag, so a deferred
     * progress request is dropped.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActionPending = false;
    }

    /**
     * Hands the manager a playlist built with no tracks but with this screen's name, modes and
     * owner. It then asks the manager to fill it from the four resource arrays and save the result
     * to Radio263443_playlist.json. The answer comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio263443_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio263443/radio_playlist_102";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        // The manager works on the playlist set here, so this call must come before startService.
        Radio263443_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263443_track_files);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263443_track_titles);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263443_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263443_track_types);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263443_playlist.json");
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to read the saved playlist file, passing the oldest age it should accept.
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        final Intent loadIntent = new Intent("com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.action.LOAD", null, this, Radio263443_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263443_playlist.json");
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(loadIntent);
    }

    /**
     * The manager saves its current playlist, so the activity's playlist is set there before the
     * SAVE request is sent.
     */
    private void savePlaylistToFile() {
        final Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.action.SAVE", null, this, Radio263443_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263443_playlist.json");
        Radio263443_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved row. With a service present it may start playback from an auto-play index or,
     * failing that, from resumeFromStart. A track plays only when the service is stopped or is
     * paused on a different playlist, so anything already playing or paused here is not restarted.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio263443));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean updateNowPlaying = audioService.isStopped() || (audioService.isPaused() && !isSameAs);
                if (updateNowPlaying) {
                    playTrack(autoPlayTrack);
                }
                // Reset even when nothing played, so the index is used at most once.
                autoPlayTrack = -1;
            } else {
                if (!resumeFromStart) {
                    // Nothing is pending, so resumeFromStart is left as it is.
                    return;
                }
                boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean updateNowPlaying = audioService.isStopped() || (audioService.isPaused() && !isSameAs);
                if (updateNowPlaying) {
                    playTrack(0);
                }
            }
            resumeFromStart = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Without one, the mode comes from this playlist, then from the
     * service, then SEQUENTIAL. valueOf throws for a saved name that ShuffleMode does not define.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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

    private Playlist.RepeatMode currentRepeatMode() {
        // Reads the saved repeat mode, or OFF when none was saved.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object.
     * It then stores the mode with a synchronous commit so the next currentShuffleMode reads it.
     * The toast appears only for a non-empty message, and the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode instead of a
     * field write on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages show nothing.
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
     * Builds the listening_to text for an item, or an empty string when there is nothing to say.
     * Details follow the title in parentheses, joined by commas in the order artist, album, year.
     * Title T with artist A, album B and year Y gives T (A, B, Y). Album B and year Y only gives T
     * (B, Y). Year Y only gives T (Y). With no details the result is T.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable uri is appended after a space, for example T (Y) U. Without a title,
                // the uri alone is used, or nothing if the uri is empty too.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped in listening_to, so callers can test the result's length
        // to choose a fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The current index is set even when playback cannot start. Playback needs a non-null adapter
     * item at this position and a service, which then gets this playlist and a play request
     * carrying the index. trackTitleView is nulled so updateNowPlaying writes the new title. When
     * not connected, the play intent is also used to bind, and onServiceConnected updates the
     * display.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * True only when the service exists and holds the same playlist as this screen. Controls,
     * broadcasts and seeking affect playback only in that case.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Refreshes the controls from the service while it plays this playlist. The title is written
     * only when trackTitleView is null, as after playTrack or onStop. The queued progressUpdater
     * is removed before a new one is posted, so repeated calls do not start a second tick chain
     * from the time view.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while this playlist is playing,
     * play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the time view on first use; nothing happens if the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered and saved even if
     * the view is missing.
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

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The blinker is stopped only when the time view exists. The view is then made visible, so the
     * time is not left hidden partway through a blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar, looking it up again if onStop cleared it, and resets the time to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /** Puts the loaded playlist into the audio service, keeping the track it is playing */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match and is a different playlist, the
                // method returns without giving the service anything. For the same playlist, the
                // current index is carried over. It uses the service's own index when that still
                // points at the service's current item; otherwise it looks for that item in the
                // new list, first by item and then by uri. For example, with a service index of -1
                // and the playing item at index 2 of the new list, index 2 becomes current.
                if (!servicePlaylist.matches((Object) playlist)) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service is given
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only for a bound cache service, a non-empty file name, and an existing file at the
     * cache path for that name.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null url and for the url recorded in lastBadHtml, so that stream is not queried
     * again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio263443");
    }

    /**
     * Each entry's group id names the action and its item id is the list position, which
     * onContextItemSelected reads back. Invalid positions get no entries. A null item gets the
     * generic header and no info entry, but the other entries are still added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone radio, tested through isPhoneAvailable.
        if (ringtoneEnabled && isPhoneAvailable()) {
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

    /**
     * The item id carries the list position; -1 and unknown groups go to super. Groups 1 to 3
     * first need the write-settings permission, then storage permission, before setRingtone runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Preparing the progress dialog starts the info fetch for
                        // pendingTrackItem, so the item is stored before showDialog.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            // Shares the row's text, falling back to the station name when buildNowPlayingText
            // returns nothing. Toasts explain a missing playlist or item.
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String nowPlayingText = buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Downloads a non-live item and plays it once ready. A play intent is wrapped in a
            // PendingIntent and handed to the cache service. It carries the index, player type,
            // playlist id, manager prefix, title, and a pending reload of the playlist file. Two
            // separate request codes keep the two PendingIntents distinct.
            case 11: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = item.title;
                        final Intent autoPlayIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio263443_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio263443_PlaylistManager.createLoadIntent(this, "Radio263443_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent intent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (intent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // command carrying the same autoplay PendingIntent starts the cache
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, intent);
                            } else {
                                final Intent dlIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                dlIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", intent);
                                startService(dlIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio263443");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without autoplay, through the bound service when there is one or a
            // DOWNLOAD command otherwise.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent dlIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            dlIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        } else {
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing is done.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio263443");
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean canPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canPause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Stops the service if this row is its current track, and resets the stored progress
            // of the row's uri to 0 when the cache service is bound. The list is redrawn only when
            // something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean canCancel = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canCancel) {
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
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file, directly or by a DELETE command when the cache
            // service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            final Intent clearIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            clearIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            startService(clearIntent);
                        } else {
                            audioCacheService.delete(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Runs the ringtone action once storage permission is held, mapping group 1, 2 or 3 to the
     * ringtone, notification or alarm type. Without permission, the request is stored and an
     * explanation dialog is shown when the platform wants one. The permission is then requested
     * with the group as request code, so onRequestPermissionsResult can finish the action.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = position;
        // Any other value than PERMISSION_GRANTED means WRITE_EXTERNAL_STORAGE is not granted.
        // The rationale dialog is shown only when the platform asks for one.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio263443.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the explanation clears the
                                        // stored request.
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // The request code is the group number 1 to 3, which onRequestPermissionsResult maps
            // back to a ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after any group, including unknown ones that run nothing.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package. The answer returns to onActivityResult with request code 50, which resumes at
     * ensureStoragePermission.
     */
    private void requestWriteSettings(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so the result is true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that storage is mounted, a playlist is present, the item is valid and
     * non-null, it is not a live stream, and a phone radio exists when the type is ringtone. Each
     * failure shows its own toast. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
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
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        // Only the three RingtoneManager types are named. Any other value throws IllegalArgumentException, so
        // callers must pass one of these three.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettings. If writing is
        // now allowed and a request is stored, it continues at the storage-permission step;
        // otherwise the stored request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone groups used as request codes, and other codes go to super.
        // The stored request is cleared after any result.
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before element 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // -1 means no swatch colour, so the controls background is left alone. applyToolbarColor
        // still runs with the dark colour and falls back to the theme if that is -1 too.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryDarkColor);
    }

    /** Fills the track info fields from a stream item and its metadata */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // info is compared by identity with StreamInfo.empty(), which stands for a stream with
        // nothing known. When a current song is known, the title gains it after a blank line, for
        // example Station, an empty line, then Song. The listener block has five lines: online
        // status (online for a non-zero status), listeners, peak, maximum and bitrate.
        if (info != null && info != StreamInfo.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(sep)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // These are emptied so onPrepareDialog hides the artist, album and year rows for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The steps of showing a file's tags, called by Radio263443TrackInfoCallback and Radio263443ShowTrackInfoTask.
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfoFlags() {
        pendingTrackItem = null;
    }

    /**
     * Called when stream metadata is ready. The task and pending item are cleared first, so a
     * later onSaveInstanceState records no pending fetch. The dialog swap is posted to handler so
     * it runs on the main thread, closing the progress dialog before opening track info.
     */
    void onStreamInfoReady(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo* fields; dialog 3 starts the info fetch each time
        // it is prepared.
        switch (id) {
            case 2: {
                // Each section below follows one rule: heading, divider and text are shown when
                // the value is non-empty and hidden otherwise. A stream therefore shows only
                // title, listener block and description. An empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(text);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after this prepare pass,
                                // restoring the trackInfoScrollY saved before recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams query their metadata unless the url is the one recorded as bad.
                    // In that case the dialog opens at once with the title and description only.
                    if (item.type.isLiveStream()) {
                        boolean isNewHtml = isNewHtml(item.uri);
                        if (isNewHtml) {
                            pendingTrackItem = item;
                            // A failed query keeps the page in lastBadHtml (Radio263443DownloadListener).
                            final StreamInfoTask task = new StreamInfoTask(new Radio263443DownloadListener(this, item));
                            trackInfoTask = task;
                            String url = item.uri;
                            task.execute(url);
                        } else {
                            onStreamInfoReady(item, StreamInfo.empty());
                        }
                    } else {
                        // Files use the tag reader that matches where they live: an asset file
                        // descriptor or the remote url.
                        pendingTrackItem = item;
                        // Tag data may be missing: a null info leaves album, artist and year
                        // empty (Radio263443TrackInfoCallback).
                        final TrackInfoCallback consumer = new Radio263443TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(consumer);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                // The asset path joins the folder and uri with a slash, so folder
                                // audio and uri a.mp3 give audio/a.mp3. An empty or null folder
                                // leaves the uri as it is.
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                // An asset that cannot be opened still gets a dialog, with only
                                // title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillStreamTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(consumer);
                            trackInfoTask = task;
                            String url = item.uri;
                            task.execute(url);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE makes this false. If the manager is
     * missing, the device is treated as a phone.
     */
    private boolean isPhoneAvailable() {
        boolean isPhone = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            isPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListPosition in this activity's own preferences, or to
        // the top when none was saved.
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // Saves the first fully visible row, or 0 when none is, plus the playlist's playback state
        // name and current index.
        int curIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (curIndex == RecyclerView.NO_POSITION) {
            curIndex = 0;
        }
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        final SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", curIndex);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the values that onCreate restores under the same keys. The scroll offset is read
        // from the live dialog only while track info is showing; otherwise no offset is written
        // and onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_PROGRESS_ACTION_PENDING, progressActionPending);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition finds it after the
        // user returns.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to an expandable playlist, the manager's stored status decides what
        // happens. EXPANDED starts a new expansion, SAVED reloads the file accepting up to one
        // day's age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio263443_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play hands this playlist to the service and plays its current index, or index 0 without
        // a playlist. Pause and stop act on whatever the service is playing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio263443");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this playlist. Otherwise they
            // only move this playlist's current index and redraw the rows.
            if (isPlaylistActive()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
            // playlist or mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    private int toolbarColor;
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * -1 selects the toolbar theme's text colour when the theme attribute resolves; if it does
     * not, themeColor keeps its previous value. Any other value is used as given. themeColor tints
     * the play, pause and stop icons with SRC_IN and colours the title and time text. accentColor
     * is derived from it through the same theme.
     */
    private void applyToolbarColor(int swatchColor) {
        int color = swatchColor;
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        final ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Binds the audio service with its START action only when it is neither connected nor
        // already binding.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The result of bindService is kept, so a failed bind leaves cacheBound false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
            // process reach these receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Does nothing while audioService is still null, as on a first start before the connection
        // arrives.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onStart. It saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
        // stops the progress ticks.
        if (playlistExpandable && !Radio263443_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // onServiceConnected starts it again after the next bind if playback is still paused.
        stopBlinking();
        // The views are nulled so the next start finds them again and updateNowPlaying rewrites
        // the title.
        trackTitleView = null;
        seekBar = null;
        // Any refresh progress is collapsed and the pending flag cleared.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // The running info task is cancelled and the pending item dropped along with it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        // Creates the managed dialogs used by showDialog. Dialog 2 shows track info and keeps its
        // inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is
        // an indeterminate progress dialog.
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or by cancelling clears showingTrackInfo, so
                                // later saves record the dialog as closed.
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
                ProgressDialog gettingInfoDlg = new ProgressDialog(Radio263443.this);
                d = gettingInfoDlg;
                gettingInfoDlg.setMessage(getString(R.string.getting_track_info));
                gettingInfoDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request creates it anew. If no task is running, nothing is done.
                gettingInfoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED adopt the manager's current playlist with the saved repeat and
            // shuffle modes, align the service with it and rebuild the list.
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. The service is updated only when
                // it exists and holds no playlist or the same playlist as the old one, so other
                // playback keeps its own list.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio263443_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // A loaded playlist is written straight back to the file through the manager.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When there is no usable saved file, the playlist is expanded from resources
                // instead.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Radio263443_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike a load, no save is sent here, because the expansion request itself
                    // asked the manager to save.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager had no playlist to give.
                hideRefreshProgress();
                return;
            }
            // For ERROR, only the ERROR_EXPANDING status hides the progress. valueOf throws for a
            // status name that PlaylistStatus does not define.
            if (!"com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app519050.Radio263443.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays some other playlist, so these
            // controls reflect only this screen's playback.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or holds a name that
                // AudioService.PlaybackState does not define. The service and this receiver must agree on
                // the names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, switches to the pause button and zeroes the
                    // progress. Stopped resets progress and blanks the title unless it already
                    // shows no_track. Playing refreshes everything, and Paused shows play and
                    // blinks the time. Every state change then redraws the rows.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar when it exists and always update the time text; a
            // missing extra counts as 0.
            if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                setCurrentTime(formatTime(position));
                return;
            }
            // Empty text becomes the no_track string. While the service is stopped and the title
            // is not already no_track, non-empty text is blanked instead, so the stopped player
            // shows no track text.
            if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR shows something: its message replaces the title when one is present.
            if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Brings the cache state of each playlist item in line with the files and the player */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute by the cache connection. The background work reads the activity's
         * playlist and both services through it.
         */
        Radio263443 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns Boolean true when any cache entry was changed, and needs a playlist and a
            // bound cache service. With a player, each entry's state is also reconciled with
            // playback; without one, only the downloaded flags are checked against the files.
            Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // QUEUED entries are passed to the cache service again only while the network is
                // connected.
                boolean canDownload = NetworkState.isConnected();
                final AudioService player = activity.audioService;
                if (player != null) {
                    boolean isActive = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    // For a playlist the service is not playing, isCurrent is tested against
                    // AudioItem.empty() rather than the service's track.
                    AudioItem currentItem = isActive ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A cache entry marked downloaded whose file is gone loses the
                                // flag. A DOWNLOADED status without the flag gains the flag when
                                // the file exists, and is otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status is read after the flag repair above. PLAYING or STREAMING
                                // on any entry other than the track the service is playing here
                                // becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                                    cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A player doing neither leaves the
                            // entry as it was.
                            if (isActive && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flag and the DOWNLOADED state are
                    // checked against the files. Every entry that reaches the end of the loop body
                    // counts as changed.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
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
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for an uncancelled run that changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
