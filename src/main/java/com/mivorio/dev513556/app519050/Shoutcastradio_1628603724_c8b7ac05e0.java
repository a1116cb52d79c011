/*
 * Runs a radio playlist screen: a list of stations or tracks, playback controls and a track-info
 * dialog, all driving a bound AudioService by sending it intents. onCreate builds the playlist
 * straight from resource arrays, or asks the playlist manager service to load or expand it; the
 * manager answers with local broadcasts that PlaylistManagerReceiver handles by swapping in the
 * new playlist and handing it to the service. onStart binds the audio and cache services and
 * registers three receivers, and onStop undoes each of these. Playback state comes back through
 * AudioServiceReceiver and a one-second progress runnable, which update the title, time, seek bar
 * and play/pause buttons. Context menu items send a chosen row to setting a sound (after
 * write-settings and storage permission steps), sharing, track info, caching or playback commands.
 */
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
 * Besides the button click listener, it implements the adapter's row-click and context-menu
 * callbacks, so PlaylistAdapter reports row taps and long-presses back to this activity, which
 * turns them into service intents or menus.
 */
public class Shoutcastradio_1628603724_c8b7ac05e0 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Playlist shown in the list. It can be replaced by the service's copy when the service
     * connects, or by the manager's copy after a load or expand, and it stays null while a manager
     * load is still pending.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TrackInfoHolder trackAdapter;
    private View trackInfoView;
    private Toast toast = null;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Color applied to the play, pause and stop icons and to the title and time text.
     * applyToolbarColor overwrites it in every case except when it is given -1 and no toolbar
     * theme is set.
     */
    private int accentColor = -536870913;
    /**
     * Set in applyToolbarColor from the toolbar theme's accent color, with accentColor as the
     * fallback when the theme gives none.
     */
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * Starts at -1 and is set in onCreate from StationNames.getDefaultIndex. The share actions
     * pass it to StationNames.getName to build their fallback text.
     */
    int defaultColor = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Every use checks it for
     * null, because commands issued before the connection completes must do nothing.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * bindRequested covers the gap between issuing a bind and its connection, so onStart does not
     * bind twice and onStop knows an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService, so it turns true as soon as the bind is accepted,
     * before cacheService is set in onServiceConnected. cacheService may therefore still be null
     * while this is true.
     */
    private boolean cacheBound;
    /**
     * Background reconcile of cache records against the playlist. onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    boolean showingTrackInfo;                       // true if track info is currently shown
    /**
     * Text for the sections of the track-info dialog. onPrepareDialog hides any section whose
     * string is null or empty, and all of them are saved in onSaveInstanceState and read back in
     * onCreate.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the track-info ScrollView. It is saved only while the dialog shows and is
     * reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched for dialog 3. It is parceled into the saved state, so after
     * recreation the managed dialog is prepared again and the fetch restarts. It is cleared when
     * the result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task. onDestroy and the progress dialog's cancel listener cancel it, and
     * showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask pendingTask;
    private String statusText;                      // Text shown in the track title view
    private boolean playlistExpandable;             // true if tracks in playlist can be expanded
    private boolean blinkVisible = false;           // true if the time display is shown on the next blink
    /**
     * Created during construction on the main thread, so runnables posted to it update dialogs on
     * that thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    private static boolean firstLaunch = true;
    private boolean playFirstOnLoad;                // true to play the first track once the playlist is ready
    private int autoPlayIndex = -1;                 // Index of track to auto-play
    private boolean configChanging;                 // true if currently changing configuration (e.g. rotating the display)
    private int rotation = -1;                      // Keep track of the rotation of the display
    /**
     * Refresh menu item whose action view serves as a progress spinner. It is null until the menu
     * is created, and also when the menu drops the refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startProgress call made before refreshItem existed. onCreateOptionsMenu replays
     * it, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True for an expandable playlist. It decides whether the refresh item stays in the options
     * menu.
     */
    private boolean refreshNeeded;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last stream URL whose info fetch failed, as recorded by the download listener used in
     * onPrepareDialog. It is saved under its own bundle key; volatile makes a write from any
     * thread visible to the next read.
     */
    volatile String lastBadUrl;

    // Use ServiceBinder from an AudioService class to get the service itself.
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs once the bind completes and adopts the service: it syncs the controls, resumes
        // blinking if paused, reconciles the two playlists, then consumes any pending auto-play
        // request.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // serviceRef.get() can yield null, which is why every later step here tests
            // audioService before use.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            bindRequested = false;
            // Brings the controls up to date with whatever the service is already doing, for
            // example a track still playing from an earlier visit to this screen.
            refreshPlaybackUi();
            // A paused service restarts the blinking time display so the pause stays visible after
            // the screen returns.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // If the service already holds a matching playlist, use the service version.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already plays the same playlist, the service's object is
                    // adopted, so both sides share one current index and playback state and the
                    // adapter shows the service's copy.
                    boolean auMatch = playlist.isSamePlaylist(servicePlaylist);
                    if (auMatch) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launch intent wins over playing the first track. Both
                // flags are cleared so the auto-play happens once, whichever of this method or
                // refreshPlaylistView gets to it first.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        // After an unexpected disconnect the binding stays registered and the system can reconnect
        // it, so bindRequested marks the bind as pending. onStart then skips binding again, and
        // onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            bindRequested = true;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Selects the cache file by name and then merges this screen's own cache file into the
        // service's cache.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Shoutcastradio_1628603724_c8b7ac05e0_cache.dat");
        }

        // Drops the cache flag and the track adapter together with the lost connection.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackAdapter = null;
        }
    };

    // Timer used to blink the time display
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible, and blinkVisible holds the
        // state for the next tick. Callers that stop the blinker set the view back to VISIBLE,
        // because the last tick may have left it hidden.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Hands the seek listener the service only while it plays this activity's playlist, and
        // null at all other times, so the seek bar is tied to this playlist.
        @Override
        AudioService getAudioService() {
            return isPlaylistPlaying() ? audioService : null;
        }
    };
    // Runnable used to update seekbar and time display
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position and reschedules itself one second later only while the
        // service is playing, so the chain ends by itself after a pause or stop. A position of -1
        // means none and is shown as 0:00.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msecs = audioService.getPosition();
                    // -1 is the service's no-position value. The seek bar still receives it, and
                    // ProgressBar clamps values below its minimum.
                    if (msecs != -1) {
                        seekBar.setProgress(msecs);
                        setCurrentTime(TimeFormatter.format(msecs));
                    } else {
                        seekBar.setProgress(msecs);
                        setCurrentTime("0:00");
                    }
                    // Queue next update
                    if (audioService.isPlaying()) {
                        // Reschedules on whichever view is present: the seek bar here, the time
                        // view in the branch without a seek bar.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int msecs = audioService.getPosition();
                    if (msecs != -1) {
                        setCurrentTime(TimeFormatter.format(msecs));
                    } else {
                        setCurrentTime("0:00");
                    }
                    // Queue next update
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only for a non-null URL that is not the last failed one. For example, with lastBadUrl
     * "x" the URL "x" gives false, and a null URL always gives false; onPrepareDialog skips the
     * stream fetch in both cases.
     */
    private boolean differsFromLastBad(String currentUrl) {
        return currentUrl != null && !currentUrl.equals(lastBadUrl);
    }

    /**
     * Needs a connected cache service and a non-empty name. The service maps the name to a path
     * and the file system is checked directly; CacheSyncTask calls this from its background
     * thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * The parameter shadows the field of the same name, so only the local copy changes. -1 means
     * use the toolbar theme's text color as the accent; any other value becomes the accent
     * directly. The tint comes from the theme's accent color, with the accent as fallback. The
     * accent then goes to the play, pause and stop icons through SRC_IN, which keeps each icon's
     * shape but replaces its color, and to the title and time text.
     */
    private void applyToolbarColor(int defaultColor) {
        if (defaultColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = defaultColor;
            }
        } else {
            accentColor = defaultColor;
        }
        tintColor = accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        // Each view is looked up and skipped when absent, so a layout without some of the controls
        // still works.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Supplies the layout the base activity inflates.
     */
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1628603724_c8b7ac05e0_activity_title);
    }

    /**
     * Reachability is delegated to the shared static checker with a fixed key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * No body and no super call, so any base-class handling of the leave hint is skipped for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 leaves the controls bar background as it is; any other value becomes
     * toolbarColor and paints the bar. The second argument then goes to applyToolbarColor, where
     * -1 again means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {
        LinearLayout layout;

        if (color != -1) {
            toolbarColor = color;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(defaultColor);
    }

    /**
     * Inflates the controls, wires the listeners and list, restores the saved state, then gets the
     * playlist by one of three routes: from the manager service, from resource arrays, or by
     * waiting for a load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart registers the receivers with it, and onStart always runs
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1628603724_c8b7ac05e0_activity_title);

        // Inflate the playback controls into the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is absent once it has been inflated, so this step runs only when the stub is
        // still in the layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id that the root of radio_controls already has, instead of giving
            // the inflated view a new id.
            stub.setInflatedId(ViewGroup.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in radio_controls, so they can only be found after the stub is
        // inflated. The null checks allow a layout without them.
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
        // The seek listener is attached once here. onStop nulls the field and onStart looks the
        // view up again.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never alter its own size, so it can skip a full
        // relayout when the list content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field is -1 on every new instance, so the default station index is always looked up
        // at creation.
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultIndex(this);
        }
        // Restore the track info dialog state.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo also turns true when an info fetch was in progress. Either case
            // drops the playlist max age to 0 below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parceled pendingItem means dialog 3 was showing; restoring it lets the managed
            // dialog restart the fetch.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title view exists now that the controls are inflated, so the saved status text
            // is shown at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start. After recreation the bundle supplies the
        // state instead, and autoPlayIndex stays -1.
        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play. onServiceConnected or refreshPlaylistView consumes the value,
            // whichever can play first.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // With no manager load running, the playlist comes either from the manager (expandable) or
        // straight from resources.
        if (!Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_types,
                    R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist up to one day old is accepted: DAY_IN_MILLIS is 86,400,000 ms.
                // While the track-info dialog is showing or being restored, the max age sent is 0.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            }
            else {
                // Builds the playlist synchronously from four parallel resource arrays: files,
                // titles, descriptions and types. Shuffle comes from the saved order and repeat is
                // off, and the list is shown at once without the manager service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1628603724_c8b7ac05e0/radio_playlist_83";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this,
                        R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_files,
                        R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_titles,
                        R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_descriptions,
                        R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // A load is already running. refreshNeeded is recomputed only on a fresh start,
            // because after recreation it was restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_types, R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Restarts the spinner for an expansion already under way. refreshItem is still null
            // in onCreate, so startProgress only sets progressWhenReady and the spinner starts
            // when the menu is built.
            if (Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Stores one of the Surface.ROTATION_ constants for the current display.
        if (display != null) {
            rotation = display.getRotation();
        }
        // Applies the theme-based colors once at creation; onToolbarSwatchReady can apply them
        // again later.
        applyToolbarColor(-1);
    }

    /**
     * Binds the two services and registers the three receivers, each guarded so a repeated onStart
     * does not do it twice, then syncs the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor pending. The bind intent carries the START action and
        // the player-type extra, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null,
                    Shoutcastradio_1628603724_c8b7ac05e0.this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The boolean from bindService is stored, so a refused bind leaves cacheBound false
            // and is tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once and then nulled in onStop, which keeps
        // register and unregister calls paired. LocalBroadcastManager delivers only within this
        // process.
        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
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
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter;
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // onStop nulls seekBar, so it is looked up again here.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // Syncs the controls at once if the service is already connected; otherwise
        // onServiceConnected does it.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the scroll row on every pause, so refreshPlaylistView can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Runs before onStop and onRetainCustomNonConfigurationInstance, so a configuration change
        // sets configChanging again after this reset.
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * Saves the playlist, cancels the cache sync, releases both services and all receivers, and
     * stops the progress updates and blinking, undoing everything onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written out unless the manager is already saving it.
        if (playlistExpandable && !Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind was requested. unbindService also detaches a connection
        // that has not completed yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // The progress chain and the blinker are stopped and the time is forced visible, so the
        // screen never comes back with the time hidden.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Nulled so the views are looked up fresh after a restart.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears progressWhenReady.
        stopProgress();
    }

    /**
     * Called only when the activity is recreated for a configuration change, after onPause, so
     * configChanging stays true through the teardown.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels an info fetch still running, because its result would target this instance.
     */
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
     * Only expandable playlists sync again on return. If the manager reports EXPANDED, the
     * expansion is requested again; if SAVED, a load accepting files up to a day old is requested.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Request code 50 is the one requestWriteSettingsThenSet uses for the system write-settings
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The pending sound choice resumes only if the permission now holds and a choice
                // is still pending; otherwise the choice is discarded.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setAsSoundWithPermission(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu shape depends on state: share is kept or removed by showShareAction, and refresh by
     * refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is shown, the share item is forced into the toolbar with an icon; otherwise
        // it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner request made before the
        // menu existed is started now that refreshItem is set.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through a base-class overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again when the base activity asks for a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cases that set handled stop here; any item left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int itemId = item.getItemId();
        Intent intent;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        switch (itemId) {
            // The shuffle cases do not set handled, so after changing the order the item also goes
            // to the base class.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(shuffleMode, null);
                break;

            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_off:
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

            // This item always shows the no-current-track toast and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Builds the share text from the service when it has a current track: the now-playing
            // text unless it is the no-track placeholder, then a space and any shareable URI. For
            // example, text "Song" and URI u give listening_to("Song") + " " + u, with the URI
            // outside the formatted string. Without a current track the playlist's current item is
            // used, and last the station name.
            case R.id.share:
                String playing = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playing = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (playing.length() > 0) playing += " ";
                        playing += audioItem.uri;
                    }
                } else {
                    // describeNowPlaying already wraps its result in the listening_to string.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        playing = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
                // With nothing else to say, the share text names the default station.
                if (playing.length() == 0) {
                    playing = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playing);
                startActivity(intent);
                handled = true;
                break;

            // The scroll row is saved before the expand replaces the list, so
            // restoreScrollPosition can return to it.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628603724_c8b7ac05e0");
                handled = true;
                break;

            // Sends the service its own stop action; nothing happens before the service connects.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Shoutcastradio_1628603724_c8b7ac05e0.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the fetch in progress, the dialog fields and flags, and the status text that onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Parceled only when a fetch is in progress; onCreate treats its presence as a dialog to
        // restore.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the current scroll position so it can be restored when layout is recreated.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog strings are saved even when the dialog is closed, so reopening it after
        // recreation keeps the last values.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Play, pause and stop go straight to the service. Prev and next either go to the service or
     * only move the local index. The two indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        Intent intent;
        // Play hands this playlist to the service and starts at the playlist's current index, or
        // at 0 without a playlist. Nothing happens before the service connects.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index can be -1 when the playlist has no current track; it is sent
                // as it is.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Log play event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628603724_c8b7ac05e0");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        Shoutcastradio_1628603724_c8b7ac05e0.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist the command goes to the service. Otherwise
            // only the local current index moves and the list redraws, so the next Play starts
            // from the new row.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            // Same split as prev: a service command, or a manual local advance followed by a
            // redraw.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            // Toggles between sequential and shuffle, starting from the saved order, and confirms
            // the change with a toast.
            Playlist.ShuffleMode projectedMode = Playlist.ShuffleMode.SEQUENTIAL;
            projectedMode = getPlaybackOrder();
            if (projectedMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(
                        Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(
                        Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a null
            // mode counts as OFF, so the first tap then turns on single-track repeat.
            Playlist.RepeatMode projectedRepeat = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (projectedRepeat) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);
        return ret;
    }

    /**
     * Maps a RingtoneManager type to its display string and throws for any other value. The menu
     * codes 1 to 3 are not all RingtoneManager types (TYPE_ALARM is 4), so callers must map the
     * code first.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Keep a sound choice alive across the permission and settings round trips; -1 in both means
     * nothing is pending. pendingType holds the menu code 1 to 3, not a RingtoneManager type.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Checks in order: external storage mounted, playlist present, an item at the index, not a
     * live stream, and, for ringtones only, a phone radio. The first failing check shows its
     * toast. On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                boolean isValid = playlist.isValidIndex(index);
                if (isValid) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no file to set as a sound, so it is refused here.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Only ringtones need a phone radio; notification and alarm sounds pass
                        // this check.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Let SetRingtoneService set the item as the chosen sound.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android 6.0 no runtime grant is needed to write system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the choice and asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles. Cancel, back or any other
     * button clears the pending choice.
     */
    private void requestWriteSettingsThenSet(int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open for this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Assumes a phone radio unless TelephonyManager reports PHONE_TYPE_NONE, and also assumes one
     * when the telephony service is unavailable.
     */
    private boolean hasCellularRadio() {
        boolean hasCellular = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasCellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellular;
    }

    /**
     * MEDIA_MOUNTED means mounted read-write, so read-only storage fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * type is the menu code 1 to 3. Without storage permission, it either explains first, when the
     * platform says a rationale should be shown, or asks directly. The code is used as the
     * permission request code, so onRequestPermissionsResult knows which sound to set, and
     * pendingIndex carries the row.
     */
    private void setAsSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is read when the button is pressed, and it
                                        // still holds the code stored above.
                                        ActivityCompat.requestPermissions(
                                                Shoutcastradio_1628603724_c8b7ac05e0.this,
                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // The code itself is the request code, matched by the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission already held: code 1 sets a ringtone, 2 a notification sound, 3 an alarm.
            // The pending choice is then cleared because no round trip is needed.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Negative indexes come from rows the adapter could not place and are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        // Log play event
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628603724_c8b7ac05e0");
    }

    /**
     * Each item's id is the row index and its group id picks the action that onContextItemSelected
     * dispatches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone
     * entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Invalid rows get no menu at all.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Each sound entry appears only when its allowed flag is set.
        if (ringtoneAllowed && hasCellularRadio()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and reads the row from the item id. Every handled group returns
     * true, even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateContextMenu; -1 goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Each sound group checks its allowed flag again, then goes through the write-settings
            // step when needed before the storage permission step.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                return true;
            // Shares the chosen row rather than the current track, falling back to the station
            // name when describeNowPlaying gives nothing.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shared = playlist.getItem(index);
                        if (shared != null) {
                            String playing = describeNowPlaying(shared);
                            if (playing.length() == 0) {
                                playing = getString(R.string.listening_to,
                                        StationNames.getName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playing);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Stores the item and shows progress dialog 3; onPrepareDialog starts the fetch.
            case 6:
                AudioItem item2 = null;
                if (playlist != null) {
                    item2 = playlist.getItem(index);
                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play. A PendingIntent wrapping a PLAY intent for this row, carrying
            // the playlist id, the manager prefix, the title and a nested PendingIntent that
            // reloads the saved playlist file, is handed to the cache service. When that service
            // is not bound, it goes in a DOWNLOAD intent instead. Live streams and items that
            // cannot be downloaded are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(index);
                    if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                        // Separate request codes keep the two PendingIntents distinct, because the
                        // platform shares PendingIntents whose request codes and intents are
                        // equal.
                        int requestCode = RequestCodes.next();
                        String title = item3.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1628603724_c8b7ac05e0_playlist.json");
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // The bound service takes the call directly; otherwise an intent
                            // starts the cache service with the same data.
                            if (cacheService != null) {
                                cacheService.download(
                                        item3.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item3.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            // Log play event
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628603724_c8b7ac05e0");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            // Queues a download without playing, directly or through a DOWNLOAD intent with
            // auto-play off.
            case 12: {
                AudioItem item3 = null;
                if (playlist != null) {
                    item3 = playlist.getItem(index);
                    if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item3.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item3.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item3 = playlist.getItem(index);
                    if (item3 != null) {
                        cacheService.cancelDownload(item3.uri);
                    }
                }
                return true;
            // Both groups just play the row.
            case 14:
            case 15:
                playTrack(index);

                // Log play event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628603724_c8b7ac05e0");
                return true;
            // Pauses only when the row is the service's current track in this same playlist.
            case 16: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Resets the row's stored progress to 0. If the row is the one playing, playback stops
            // first, and that step works without the cache service. The list redraws only when
            // something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Deletes the row's cached copy, directly or through a DELETE intent.
            case 19: {
                AudioItem item3 = null;
                if (playlist != null) {
                    item3 = playlist.getItem(index);
                    if (item3 != null) {
                        if (cacheService != null) {
                            cacheService.delete(item3.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item3.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. Back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the spinner shown while info loads. The
     * managed-dialog API keeps a created dialog, so the content is filled in onPrepareDialog each
     * time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so
                                // onPrepareDialog and the saved state treat the dialog as closed.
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
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the task and removes the dialog, so the next
                // showDialog(3) builds a fresh one. With no task running, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the running task and dismiss the dialog
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills dialog 2 from the stored strings, and for dialog 3 starts the fetch whose result later
     * opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:
                // Fills the dialog only while showingTrackInfo is set and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the no-title string, so the title line is never
                    // blank.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, the trackInfoShoutcast block, description)
                // shows its heading, rule and text when its string is non-empty, and is hidden
                // entirely otherwise.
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
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; a scrollTo before
                            // layout would be clamped against content that has no size yet.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                break;

            // Runs again when the managed dialog is restored after recreation, so a fetch
            // interrupted by rotation starts over.
            case 3:
                final AudioItem requested = pendingItem;
                if (requested != null) {
                    // Live streams fetch stream info unless this URL failed last time. In that
                    // case the dialog opens at once with empty stream info.
                    if (requested.type.isLiveStream()) {
                        if (differsFromLastBad(requested.uri)) {
                            pendingItem = requested;
                            // Shoutcastradio_1628603724_c8b7ac05e0_DownloadListener records a failed URL in lastBadUrl
                            // and passes the info (empty after a failure) to showTrackInfo.
                            StreamInfoTask.DownloadListener callback =
                                    new Shoutcastradio_1628603724_c8b7ac05e0_DownloadListener(this, requested);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[] { requested.uri });
                            return;
                        }
                        // This URL already failed, so show the dialog without stream data.
                        showTrackInfo(requested, StreamInfo.empty());
                        return;
                    }
                    pendingItem = requested;
                    // Shoutcastradio_1628603724_c8b7ac05e0_TrackInfoCallback shows the file's tags.
                    TrackInfoCallback callback = new Shoutcastradio_1628603724_c8b7ac05e0_TrackInfoCallback(this, requested);
                    // Bundled assets are opened from the playlist folder, or the default folder
                    // without a playlist. For example, folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3"; an empty folder uses the uri alone.
                    if (requested.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String filename = requested.uri;
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] { fileDescriptor });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(requested, null);
                                    }
                                });
                            return;
                        }
                    }
                    // Other items fetch their tags from the URI.
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[] { requested.uri });
                    return;
                }
                // With nothing pending, dialog 3 is removed on a later pass so the removal runs
                // after this prepare call returns.
                if (handler != null)
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                break;
        }
    }

    /**
     * Request codes 1 to 3 are the sound codes from setAsSoundWithPermission. The pending choice
     * is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handles broadcasts from AudioService indicating playback state.
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        /**
         * Handles state, position, text and error broadcasts from the service, mapping each to
         * title, time, seek bar and button updates.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Ignores every broadcast unless the service plays this activity's playlist, so
            // playback started from another screen does not change these controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button shows and the time resets to 0:00 before
                    // the track can report a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no-track text, and
                    // resets time and seek bar.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing goes through refreshPlaybackUi, which also restarts the one-second
                    // progress chain.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows Play and starts the blinker; the progress chain ends by itself
                    // because the service is no longer playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // Row state icons depend on the playback state, so every state change redraws the
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied the same way with or without a seek bar; only the time
                // text is set when there is none.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no-track string.
                String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    // While stopped, clear the message unless the title shows no track.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // A service error replaces the title; an error without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        /**
         * Receives the manager's results. Loaded and expanded both swap in the manager's playlist
         * with the saved repeat and shuffle, sync the service and refresh the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before the swap, so it is true when the
                // service has no playlist or plays the one this screen showed.
                boolean startPlayback = false;
                if (audioService != null) {
                    startPlayback =
                            audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The manager passes the playlist through its static slot, not in the broadcast.
                Playlist loadedPlaylist = Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is set to the saved mode, else OFF, and shuffle is taken from
                    // getPlaybackOrder on every reload, so settings inside the loaded file do not
                    // carry over.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The reloaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from the resource arrays
                // through an expand.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without a save, because expandPlaylist asked the
                // manager to save after expanding. The spinner then stops.
                boolean startPlayback = false;
                if (audioService != null) {
                    startPlayback =
                            audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgress();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise. Only ERROR_EXPANDING has an effect: it stops the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new one is simply handed over. Otherwise, a service
        // playlist that neither matches the activity's playlist nor is the same playlist as the
        // new one leaves the service untouched. A matching one skips the index search but still
        // copies the playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist compPlaylist = audioService.getPlaylist();
            if (compPlaylist != null) {
                // Called before the comparisons below.
                Playlist.prepare();
                if (!compPlaylist.matches(playlist)) {
                    if (!compPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Locate the current item within the service playlist.
                    int playlistIndex = compPlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it still points at the item the
                    // service reports as current. Otherwise that item is looked up in the new
                    // list. For example, item X at index 2 in the service list gives 2; if the
                    // index is stale and X sits at 5 in the new list, 5 is used.
                    if (playlistIndex == -1 ||
                            !AudioItem.areSame(compPlaylist.getItem(playlistIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                // Fall back to looking by URL.
                                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An index of -1 or one beyond the list leaves the new playlist's current
                    // index as it was.
                    boolean validIndex = newPlaylist.isValidIndex(playlistIndex);
                    if (validIndex) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so rows show the right
                // state straight away.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then returns to the
     * saved scroll row. With the service connected, it consumes a pending auto-play index or the
     * play-first flag.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity three times: as context, row-click listener and
        // context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1628603724_c8b7ac05e0));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Plays only if the service is stopped, or paused on another playlist, so a paused track
        // of this playlist is not restarted. autoPlayIndex is cleared even when the play is
        // skipped, and playFirstOnLoad is cleared after either branch.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !activePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (playFirstOnLoad) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !activePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Asks the manager service to load the JSON playlist file. The argument goes into the max-age
     * extra; onCreate passes one day, or 0 while the track-info dialog is involved.
     */
    private void requestPlaylistLoad(long minAge) {
        // @formatter:off
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.action.LOAD", null,
                this, Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.class);
        // @formatter:on
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628603724_c8b7ac05e0_playlist.json");
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
        startService(intent);
    }

    /**
     * Asks the manager to write the JSON playlist file.
     */
    private void savePlaylist() {
        // @formatter:off
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.action.SAVE", null,
                this, Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.class);
        // @formatter:on
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628603724_c8b7ac05e0_playlist.json");
        // The playlist travels through the manager's static slot and is set just before the SAVE
        // intent, since the intent itself does not carry it.
        Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The manager's slot is seeded first with an empty playlist carrying the name,
     * source, order and owner.
     */
    private void expandPlaylist() {
        // @formatter:off
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Shoutcastradio_1628603724_c8b7ac05e0.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.class);
        // @formatter:on
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same name as the playlist onCreate builds directly.
        builder.name = "Shoutcastradio_1628603724_c8b7ac05e0/radio_playlist_83";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Must be set before startService so the manager finds the template when the intent
        // arrives.
        Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628603724_c8b7ac05e0_playlist.json");
        // Makes the manager save after expanding, which is why the expanded handler skips
        // savePlaylist.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING, or in onStop.
        startProgress();
    }

    /**
     * Preferences shared by name, holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getPreferences is private to this activity class; with no saved value, row 0 is shown.
     */
    private void restoreScrollPosition() {
        SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
        if (activityPrefs == null) {
            return;
        }
        int listIndex = activityPrefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index.
     * commit writes synchronously.
     */
    private void saveScrollPosition() {

        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, for example with an empty list, is stored as row 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
        if (activityPrefs == null) {
            return;
        }

        SharedPreferences.Editor editor = activityPrefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", listIndex);

        // Written only when a playlist exists; these keys are not read back here.
        if (playlist != null) {
            editor.putString(
                    "playerState", playlist.playbackState.name());
            int trackIndex = playlist.getCurrentIndex();
            editor.putInt("currentTrack", trackIndex);
        }
        editor.commit();
    }

    /**
     * True when the service holds this same playlist per isSamePlaylist, whether it is playing,
     * paused or stopped. Many UI updates are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Expands the refresh action view as a spinner. Before the menu exists, progressWhenReady is
     * set so onCreateOptionsMenu starts it later.
     */
    private void startProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, so a deferred start is dropped as well.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. Otherwise it syncs the title, time,
     * progress chain and play/pause buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }
        boolean playlistPlaying = isPlaylistPlaying();
        if (!playlistPlaying) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            // The title is fetched only when trackTitleView is null, which holds after onStop and
            // after playTrack, so a newly started track's text is picked up.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int msecs = audioService.getPosition();
            setCurrentTime(msecs != -1 ?
                    TimeFormatter.format(msecs) : "0:00");
            // Queue next update
            if (audioService.isPlaying() && currentTimeView != null) {
                // Any queued run is removed first so only one progress chain runs at a time.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setCurrentTime("0:00");
        }
        // updatePlayPauseButtons checks isPlaylistPlaying again, so the pause button shows only
        // for this playlist.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * statusText is stored even when no view exists yet, so onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The view is looked up once and cached; blinking and the progress chain use the same field.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Exactly one of Play and Pause is visible: Pause only while playing this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist's current index first, even if the play is abandoned below. The adapter
     * lookup confirms the row exists.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            // Without a playlist the adapter lookup still runs, and a null item ends the call.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;
        // When not bound, the play intent doubles as the bind intent, and onServiceConnected
        // refreshes the controls.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlaybackUi();
    }

    /**
     * Updates the activity's and the service's playlist objects and the PLAYLIST_MODE preference,
     * which getPlaybackOrder reads first.
     */
    private void setPlaybackOrder(
            Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The service's playlist may be a different object from this one, so both are updated.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Goes through the service's setRepeatMode, then updates the local playlist and the
     * REPEAT_MODE preference read by PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            // The service is told first so a track already playing follows the new mode.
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Reuses one toast so repeated messages replace each other.
    private void showToast(String message) {
        // An empty or null message shows nothing.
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
     * Uses the saved PLAYLIST_MODE first, then the playlist's mode, then the service's, and
     * finally SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {

        Playlist.ShuffleMode playbackMode = null;
        // Written only by setPlaybackOrder, so before the first toggle this is null.
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            playbackMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackMode = audioService.getShuffleMode();
            } else {
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    /**
     * Builds "title (album, artist, year)", skipping empty parts and the brackets when none are
     * present. A shareable URI is appended after a space. For example, title "Song", album "A" and
     * year "1999" give "Song (A, 1999)". An item without a title falls back to its URI. A
     * non-empty result is wrapped in the listening_to string; an empty one is returned as it is.
     */
    private String describeNowPlaying(AudioItem item) {
        String status = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    status = title + " (";
                    if (hasAlbum) {
                        status += album;
                        if (hasArtist) {
                            status += ", " + artist;
                        }
                        if (hasYear) {
                            status += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        status += artist;
                        if (hasYear) {
                            status += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        status += year;
                    }
                    status += ")";
                } else {
                    status = title;
                }
                // The URI is appended inside the listening_to text here, unlike the options-menu
                // share, which appends it outside.
                if (item.hasShareableUri()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            } else {
                // Without a title only the URI is used, with no shareable check.
                String message = item.uri;
                if (message != null && message.length() > 0) {
                    status = item.uri;
                }
            }
        }

        // An empty result stays empty, so callers can test its length for a fallback.
        if (status.length() > 0) {
            status = getString(R.string.listening_to, status);
        }
        return status;
    }

    // The steps of showing a file's tags, called by Shoutcastradio_1628603724_c8b7ac05e0_TrackInfoCallback and Shoutcastradio_1628603724_c8b7ac05e0_ShowTrackInfoTask.
    void hideTrackInfoProgress() {
        // Only drops the task reference; showTrackInfo removes the spinner itself.
        pendingTask = null;
    }

    void resetTrackInfoState() {
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch at once, then on the handler removes the spinner and fills the
     * dialog fields before showing dialog 2. Artist, album and year are blanked, so those sections
     * are always hidden for this dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        pendingTask = null;
        pendingItem = null;
        final Shoutcastradio_1628603724_c8b7ac05e0 activity = Shoutcastradio_1628603724_c8b7ac05e0.this;
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // null and StreamInfo.empty() both lead to the title-only branch.
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A song title is placed under the item title after a blank line, since
                        // two separators are joined; with no song title only the item title shows.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                            item.title + separator + separator + info.getSongTitle()
                            :   item.title;
                        // A nonzero status selects the online string. The lines that follow give
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String statusText = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = statusText;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Each call resets these, so values from an earlier item never linger.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reconciles cache records with the playlist off the main thread and returns whether any
     * changed; onPostExecute then redraws the list. The activity field must be set before execute,
     * because it is read without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1628603724_c8b7ac05e0 activity;

        // In background, make sure the cache state is consistent with the playlist,
        //  including the player state if the service is present.
        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's playlist and services directly; with no playlist or no cache
            // service, it reports no change.
            Playlist currentPlaylist = activity.playlist;
            boolean someChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // When isWifi is false, cacheAvailable is false, and every item marked cached is
                // marked not cached because the existence check cannot pass.
                boolean cacheAvailable = NetworkState.isWifi();
                boolean autoDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist playing, AudioItem.empty() stands in so no row counts
                    // as current.
                    AudioItem current = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String filename = item.uri;
                        boolean isCurrent = item.matches(current);
                        // Items with no cache record skip the reconcile steps but can still be the
                        // current item below.
                        if (activity.cacheService.isCached(filename)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                            if (cacheItem.cached) {
                                if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    // Cached file is missing, so mark it as not stored.
                                    activity.cacheService.setCached(filename, false);
                                    someChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setCached(filename, true);
                                } else {
                                    activity.cacheService.setState(
                                            filename, CacheItem.CacheState.NONE);
                                }
                                someChanged = true;
                            }
                            // If item is queued for download and auto download has been enabled, start download.
                            // If item is not for current track and is stored as playing, change to stopped.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued item is resubmitted only while connected, and never for
                            // live streams or items that cannot be downloaded.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playlistPlaying || !isCurrent)) {
                                // A PLAYING or STREAMING record left on a row that is no longer
                                // current is set to STOPPED.
                                activity.cacheService.setState(
                                        filename, CacheItem.CacheState.STOPPED);
                                someChanged = true;
                            }
                        }
                        // Mirror the player state on the current track's cache item.
                        if (playlistPlaying && isCurrent) {
                            // Writes the current track's state even if it has no cache record yet.
                            if (activity.audioService.isPlaying()) {
                                // If currently streaming, indicate STREAMING; if playing from cache,
                                //  indicate PLAYING.
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                            } else {
                                // A stopped player leaves the record as it is and does not count
                                // as a change.
                                continue;
                            }
                            someChanged = true;
                        }
                    }
                } else {
                    // No audio service: only the file-existence checks run, and player states are
                    // left alone.
                    boolean result = false;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String filename = item.uri;
                        if (activity.cacheService.isCached(filename)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                            if (cacheItem.cached) {
                                if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    // Cached file is missing, so mark it as not stored.
                                    activity.cacheService.setCached(filename, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setCached(filename, true);
                                } else {
                                    activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                    someChanged = result;
                }
            }
            // Boxed because the task's result type is Object.
            return Boolean.valueOf(someChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean someChanged = (Boolean) result;
            if (!isCancelled() && someChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
