/*
 * Runs the screen for one radio station's playlist. It builds the playlist or loads it, shows it
 * in a RecyclerView, and drives playback by sending action intents to a bound AudioService.
 * onStart binds AudioService and AudioCacheService and registers local broadcast receivers; onStop
 * undoes all of this. Between those calls, broadcasts from the service, the playlist manager and
 * the ringtone service keep the title, time, seek bar, play/pause buttons and rows up to date.
 * Expandable playlists come from Radio263434_PlaylistManager, whose broadcasts swap the new list
 * in and hand it to the service when the service holds the same list or none. Shuffle and repeat
 * modes are kept in shared preferences, and dialog and status state survive recreation through the
 * instance bundle.
 */
package com.mivorio.dev513556.app519050;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.view.MenuItemCompat;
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
 * Listens for clicks on its own control buttons and for row clicks and long presses from the
 * PlaylistAdapter. The play, pause and stop buttons are registered with this activity in onCreate.
 */
public class Radio263434 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean firstRunPending = true;
    /**
     * Index of the station whose name is used in share text when no track text exists. It stays -1
     * until onCreate replaces it with the default index from StationNames.
     */
    int stationId = -1;

    /**
     * Static, so one checker is shared by all instances of this activity. isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text colour reported by the toolbar swatch other than -1. onToolbarSwatchReady paints
     * the music controls' background with it.
     */
    private int toolbarColor;

    /**
     * Assigned in onServiceConnected and cleared only in onDestroy, so it keeps its last value
     * after a disconnect or an unbind in onStop. Code that must know whether a binding is live
     * checks serviceConnected instead.
     */
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels this task and drops it. While running, it reconciles the cache records with
     * the playlist and with the playback state.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * Root of the track info dialog's layout. It is inflated in onCreateDialog(2) and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it. It is saved in the bundle, and onPrepareDialog refuses to fill the dialog while it
     * is false.
     */
    boolean showingTrackInfo = false;

    /**
     * Scroll offset of the info dialog's scroll view. It is captured on save, reapplied when the
     * dialog is prepared, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are what dialog 2 displays. They are saved to and restored from the
     * instance bundle, so a dialog reopened after rotation shows the same text without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved to the bundle; when a
     * restored value is non-null, onCreate knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. It is cancelled when dialog 3 is cancelled or the activity is destroyed,
     * and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this string skips the network fetch and gets empty info; see
     * isNewBadHtml. Only the instance bundle restores it.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays must be expanded by the playlist manager instead of being
     * built into a playlist directly. It is saved across recreation and decides whether onStop and
     * onRestart deal with the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection or setupAdapter starts track 0. Each place that acts on it
     * resets it to false.
     */
    private boolean resumeFromStart = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu has none. Expanding its
     * action view shows the progress spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu shows it when
     * it builds the menu.
     */
    private boolean progressActionPending;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it only for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * List shown by the adapter. It can be replaced by the service's own instance in
     * onServiceConnected or by the manager's list in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * Cached title view. Setting it to null makes updateControls fetch the now-playing text again,
     * which playTrack and onStop rely on.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Pending sound request: this holds the context menu group (1 ringtone, 2 notification, 3
     * alarm) and pendingRingtoneType holds the row position. -1 in either field means nothing is
     * pending, and both are reset together.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast that showToast reuses, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and texts. It keeps this starting value when applyToolbarColors
     * finds no toolbar theme and is given -1.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceConnected is set by the connection callback. serviceBinding is set as soon as a bind
     * is requested, so onStart does not bind twice and onStop unbinds even if the callback never
     * ran.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which long-press entries appear and which selections are acted on. Only
     * shareEnabled starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Receives the AudioService binding. On connect it syncs the list with the service, refreshes
     * the controls and plays any requested track.
     */
    private ServiceConnection audioServiceConnection
            = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is cast to ServiceBinder and the service instance is taken from its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceRef.get();
            serviceConnected = true;

            // The controls show the service's state at once. A track of this list that is paused
            // starts the blinking time display.
            updateControls();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        BlinkTimer timer = blinkTimer;
                        if (timer != null)
                            timer.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, is given ours, with autoplay turned
                    // off so nothing starts by itself.
                    if (servicePlaylist == null
                            || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds this same list, the service's instance
                        // replaces ours. The adapter is pointed at it so that index and state
                        // changes made by the service appear in the rows.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;

                            audioService.playerType = 3;

                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A track index from the launching intent is played once the service is
                    // available, then consumed so it plays only once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        resumeFromStart = false;
                    } else if (resumeFromStart) {
                        playTrack(0); // Start playing from the beginning
                        resumeFromStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old service.
            serviceConnected = false;
        }
    };

    private TrackInfoHolder cacheTask;
    /**
     * Receives the AudioCacheService binding. It stores the service and selects the cache files it
     * works on.
     */
    private ServiceConnection cacheServiceConnection
            = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioCacheService cacheService
                    = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            audioCacheService = cacheService;
            cacheBound = true;

            // The shared "audio_cache.dat" is selected first, and then this station's
            // "Radio263434_cache.dat" is passed to mergeCache.
            cacheService.switchCache(
                    "audio_cache.dat");
            cacheService.mergeCache(
                    "Radio263434" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheTask is cleared too. audioCacheService itself is cleared in onStop.
            cacheBound = false;
            cacheTask = null;
        }

    };

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return in onStart and from the connection callback; onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;

    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Flipped on each blink tick, so the time display alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Runs while playback is paused. It is started on Paused and stopped, with the time made
     * visible again, on Preparing, Playing, Stopped and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread, where dialogs may be removed and shown.
     */
    private final Handler handler = new Handler();

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            return isPlayingCurrentPlaylist() ? audioService : null;
        }
    };
    /**
     * Polls the service once a second while it plays, updating the seek bar and the time text from
     * getPosition. A position of -1 shows 0:00. The runnable reposts itself only while isPlaying
     * is true, so ticking stops by itself on pause or stop, and updateControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            AudioService svc = audioService;
            if (svc != null) {
                int positionInSecs;

                SeekBar bar = seekBar;
                if (bar != null) {
                    positionInSecs = svc.getPosition();
                    if (positionInSecs != -1) {
                        bar.setProgress(positionInSecs);
                        setTimeText(TimeFormatter
                                .format(positionInSecs));
                    } else {
                        bar.setProgress(positionInSecs);
                        setTimeText("0:00");
                    }

                    // Reposted on the seek bar when there is one, otherwise on the time view.
                    if (svc.isPlaying())
                        bar.postDelayed(progressRunnable, 1000);
                } else {
                    positionInSecs = svc.getPosition();
                    if (positionInSecs != -1) {
                        setTimeText(TimeFormatter
                                .format(positionInSecs));
                    } else {
                        setTimeText("0:00");
                    }

                    if (svc.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Last text put in the title view. It is saved with the instance state and compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;

    /**
     * Rotation of the default display, read at creation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. The service connection or
     * setupAdapter consumes it, whichever runs when both a playlist and a service exist.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio263434_activity_title);

        // The controls come from a ViewStub. NO_ID keeps the inflated layout's own id, and an
        // inflate that returns null hides the stub.
        ViewStub controls = (ViewStub) findViewById(
                R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflatedControls = controls.inflate();
            if (inflatedControls == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each button is taken from its field if already set, otherwise looked up and cached, and
        // this activity becomes its click listener.
        ImageButton button = playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
            if (button != null)
                playButton = button;
        }
        if (button != null)
            button.setOnClickListener(this);

        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
            if (button != null)
                pauseButton = button;
        }
        if (button != null)
            button.setOnClickListener(this);

        button = stopButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.stop);
            if (button != null)
                stopButton = button;
        }
        if (button != null)
            button.setOnClickListener(this);

        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId is still -1 unless something set it before onCreate, so the default station
        // index is used.
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        // True when a track info fetch was in flight when the state was saved. Together with an
        // open info dialog, it makes the load below pass a zero max age.
        boolean getTrackInfoTask;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // These keys mirror onSaveInstanceState, including the "LastBad7Html" spelling, so
            // renaming a key on one side alone loses that value on restore.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            getTrackInfoTask = (pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo")) != null;
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes back into the title view at once, before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressActionPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            getTrackInfoTask = false;
        }

        // Only a fresh launch reads the launch extras. After recreation the saved state is used,
        // and the autoplay index is not replayed.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeFromStart = false;

        // While the manager is already loading, its result arrives through
        // PlaylistManagerReceiver, so no second load is started here.
        if (!Radio263434_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio263434_track_types,
                    R.array.Radio263434_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Worked numbers: a normal start passes DateUtils.DAY_IN_MILLIS, which is
                // 86,400,000 ms. With the info dialog open, or a fetch restored, it passes 0.
                long maxAge
                        = (!showingTrackInfo
                        && !getTrackInfoTask)
                        ? DateUtils.DAY_IN_MILLIS
                        : 0;
                startPlaylistLoad(maxAge);
            } else {
                // A list that needs no expansion is built at once from the four resource arrays,
                // with the stored shuffle mode and repeat OFF, and then shown.
                Playlist.PlaylistBuilder expander
                        = new Playlist.PlaylistBuilder(this);
                expander.name = "Radio263434/radio_playlist_66";
                Playlist.PlaylistBuilder resourceExpander = expander
                        .addTracks(this, R.array.Radio263434_track_files,
                                R.array.Radio263434_track_titles,
                                R.array.Radio263434_track_descriptions,
                                R.array.Radio263434_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {
            // After recreation these flags come from the bundle; only a fresh start computes them
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Radio263434_track_types,
                                R.array.Radio263434_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already under way shows the refresh spinner, or marks it pending until
            // the menu exists.
            if (Radio263434_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(Radio263434.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 tells applyToolbarColors to take the colour from the toolbar theme instead of a
        // swatch.
        applyToolbarColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int textColor,
                                                int accentColor) {
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(accentColor);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play gives the service this list and asks it to play the list's current
                    // index, or 0 without a list. The action string and the target class come from
                    // the service.
                    AudioService service = audioService;
                    if (service != null) {
                        service.setPlaylist(playlist);
                        service.playerType = 3;

                        Intent intent = new Intent(
                                service.getPlayAction(), null,
                                Radio263434.this, service.getClass());
                        intent.putExtra(
                                "com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                                playlist != null
                                        ? playlist.getCurrentIndex()
                                        : 0);
                        intent.putExtra(
                                "com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                                3);

                        startService(intent);

                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio263434");
                    }
                    break;
                case R.id.pause:
                    service = audioService;
                    if (service != null) {
                        Intent intent = new Intent(
                                service.getPauseAction(), null,
                                Radio263434.this, service.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    service = audioService;
                    if (service != null) {
                        Intent intent = new Intent(
                                service.getStopAction(), null,
                                Radio263434.this, service.getClass());
                        startService(intent);
                    }
                    break;

                // Prev and Next go to the service only when it is playing this list. Otherwise
                // they just move this list's cursor and redraw the rows, and a missing list shows
                // an error toast.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getPreviousAction(),
                                null, Radio263434.this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        Playlist list = playlist;
                        if (list != null) {
                            list.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getNextAction(),
                                null, Radio263434.this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        Playlist list = playlist;
                        if (list != null) {
                            list.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                    // switches back to SEQUENTIAL.
                    if (getShuffleMode()
                            == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or
                    // mode counts as OFF, so the first tap gives ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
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
                    break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                           int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // group 6: track info
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a telephony radio, as reported by
            // isNotFeaturePhone.
            if (ringtoneEnabled
                    && isNotFeaturePhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio263434");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263434_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        AudioService boundService;
        boolean actionHandled;
        AudioItem audioItem;
        Intent intent;

        switch (item.getGroupId()) {
            // Track info stores the item and opens progress dialog 3. Preparing that dialog is
            // what starts the fetch.
            case 6: // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 go straight to setItemAsSound when system settings may be written.
            // Otherwise the user is first sent to the write-settings screen, and onActivityResult
            // resumes the request.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSound(
                                1, position);
                    } else {
                        requestWriteSettingsPermission(
                                1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Share sends plain text built from the item. When that gives no text, the station's
            // name is put into listening_to instead.
            case 4: // share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(
                                position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames
                                                .getName(this, stationId));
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
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11: // download, then play
                // Only downloadable items that are not live streams qualify. A PLAY intent for
                // this row is wrapped in a PendingIntent and passed to the cache service with
                // autoplay set. A bound cache service gets a direct download call; otherwise a
                // DOWNLOAD intent carries the same uri and PendingIntent.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent here gets its request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent service = new Intent(
                                "com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null, this, AudioService.class);

                        service.putExtra(
                                "com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                                position);
                        service.putExtra(
                                "com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                                3);

                        if (pl != null) {
                            service.putExtra(
                                    "com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
                                    pl.id);
                        }

                        service.putExtra(
                                "com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio263434_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            service.putExtra(
                                    "com.mivorio.dev513556.app519050.extra.TITLE",
                                    title);
                        }

                        // Adds a PendingIntent that asks the playlist manager to load
                        // "Radio263434_playlist.json".
                        Intent plloadIntent = Radio263434_PlaylistManager.createLoadIntent(this,
                                "Radio263434_playlist.json");
                        PendingIntent plloadPendingIntent
                                = PendingIntent.getService(this,
                                RequestCodes.next(), plloadIntent, 0);

                        service.putExtra(
                                "com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                plloadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, service, 0);
                        // A null PendingIntent ends this case with a toast, and no download is
                        // started.
                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        AudioCacheService cacheService
                                = audioCacheService;
                        if (cacheService != null) {
                            cacheService
                                    .download(audioItem.uri,
                                            false, true, pendingIntent);
                        } else {
                            Intent cacheService1
                                    = new Intent(
                                    "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            cacheService1.putExtra(
                                    "com.mivorio.dev513556.app519050.extra.FROM_URI",
                                    audioItem.uri);
                            cacheService1.putExtra(
                                    "com.mivorio.dev513556.app519050.extra.AUTOPLAY",
                                    true);
                            cacheService1.putExtra(
                                    "com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(cacheService1);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio263434");
                        break;
                    }
                }
                break;
            case 12: // download
                // Download only queues the file: through the bound service, or through a DOWNLOAD
                // intent with AUTOPLAY false when not bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra(
                                    "com.mivorio.dev513556.app519050.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev513556.app519050.extra.AUTOPLAY",
                                    false);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13: // stop download
                // Cancelling needs a bound cache service; without one this choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19: // delete cached file
                // Deletes the row's cached file, directly when bound or through a DELETE intent
                // otherwise.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra(
                                    "com.mivorio.dev513556.app519050.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);

                        }
                    }
                }
                break;
            // Both play groups start the row's track and log a Play event.
            case 14: // play
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio263434");
                break;
            case 16: // pause
                // Pause and stop act only when the row is the current track of the list the
                // service holds; any other row is ignored.
                boundService = audioService;
                if (boundService != null) {
                    actionHandled = playlist != null
                            && playlist.isSamePlaylist(boundService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (actionHandled) {
                        boundService.playerType = 3;

                        boundService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(
                                boundService.getPauseAction(), null,
                                Radio263434.this, boundService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // stop
                boundService = audioService;
                if (boundService != null) {
                    actionHandled = playlist != null
                            && playlist.isSamePlaylist(boundService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (actionHandled) {
                        boundService.playerType = 3;
                        boundService.setAutoPlay(false);

                        Intent stopIntent = new Intent(
                                boundService.getStopAction(), null,
                                Radio263434.this, boundService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18: // clear
                // Clear stops playback when the row is the service's current track, then resets
                // the cached progress to 0. For any other row, only the progress is reset, and
                // only when the cache service is bound.
                boundService = audioService;
                if (boundService != null && playlist != null) {
                    actionHandled = playlist.isSamePlaylist(boundService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (actionHandled) {
                        boundService.playerType = 3;
                        boundService.setAutoPlay(false);

                        boundService.stopPlayback();

                        AudioCacheService audioCache = audioCacheService;
                        if (audioCache != null)
                            audioCache.setProgress(playlist.getUri(position),
                                    0);
                        actionHandled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist
                                .getUri(position), 0);
                        actionHandled = true;
                    } else {
                        actionHandled = false;
                    }
                    // Rows are redrawn only when a progress was actually reset.
                    if (actionHandled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the share action is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem action = menu.findItem(
                    R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for expandable lists. The item is kept for the spinner, and a spinner
        // requested before the menu existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            // Repeat choices need a playlist. Without one, result stays false and the superclass
            // gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the list is rebuilt from resources.
                saveListPosition();
                refreshPlaylist();
                result = true;
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio263434");
                break;

            case R.id.share: {
                // The share text prefers the service's now-playing text, then the local current
                // item, then the station name.
                String song = "";
                AudioService service = audioService;
                if (service != null && service.hasCurrentTrack()) {
                    final String text = service.getNowPlayingText();
                    // Now-playing text equal to the no_track string counts as no text.
                    if (text != null && text.length() > 0
                            && !text
                            .equals(getString(R.string.no_track))) {
                        song = getString(R.string.listening_to, text);
                    }

                    AudioItem nowPlaying = service.getCurrentItem();
                    // A shareable uri is appended after a space, so text "Song" gives the
                    // listening_to string for "Song", then a space and the uri. Without text, the
                    // uri stands alone.
                    if (nowPlaying != null
                            && nowPlaying.hasShareableUri()) {
                        if (song.length() > 0)
                            song += " ";
                        song += nowPlaying.uri;
                    }
                } else {
                    // Without a current track in the service, the local list's current item is
                    // formatted by buildNowPlayingText.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        song = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // When nothing was found, the text falls back to listening to the station's name.
                if (song.length() == 0) {
                    song = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, song);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop:
                AudioService service = audioService;
                if (service != null) {
                    Intent intent = new Intent(
                            service.getStopAction(), null,
                            Radio263434.this, service.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        if (!result)
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50: // returned from the write settings screen
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1
                            && pendingRingtoneType != -1) {
                        setItemAsSound(permissionRequestCode,
                                pendingRingtoneType);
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
    protected Dialog onCreateDialog(final int id) {
        final Dialog result;
        final ProgressDialog progressDialog;

        switch (id) {
            // Dialog 2 is created once per activity instance and refilled by onPrepareDialog on
            // each showDialog(2), which is why trackInfoView keeps its layout.
            case 2: // track info
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder
                        = new AlertDialog.Builder(this);

                result = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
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
            // Dialog 3 is an indeterminate spinner. Cancelling it stops the fetch and removes the
            // dialog, so the next request creates and prepares a new one.
            case 3: // getting track info
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View sepLine, headerText;
        String text;

        switch (id) {
            case 3: // getting track info
                AudioItem item = pendingItem;
                // With no item there is nothing to fetch. The removal is posted because the dialog
                // is still being shown.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                StreamInfoTask streamInfoTask;
                AssetInfoTask assetTask;
                RemoteTrackInfoTask fileTask;
                final AudioItem finalItem = item;

                // A live stream is queried unless its uri equals lastBadHtml; in that case empty
                // info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        streamInfoTask = new StreamInfoTask(
                                new StreamDownloadListener(this, finalItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(finalItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, finalItem);
                    // Assets are opened from the playlist's folder, or from the default folder
                    // when there is no list. Folder "audio" with uri "a.mp3" opens "audio/a.mp3",
                    // while a null or empty folder uses the uri alone.
                    if (item.isAsset()) {
                        assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (folder != null
                                    && !"".equals(folder)) {
                                assetName = folder
                                        + "/" + assetName;
                            }
                            AssetFileDescriptor fd
                                    = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(finalItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other file is read by a task given its uri. Its result reaches
                        // TrackInfoLoadedCallback, which fills the fields and opens dialog 2.
                        fileTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                break;

            case 2: // track info
                // Nothing is filled when the dialog is not meant to be showing or its layout has
                // not been built.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                TextView trackInfoTextView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (trackInfoTextView != null) {
                    text = this.trackInfoTitle;
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (text == null || text.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    trackInfoTextView.setText(text);
                }
                // Each section's heading, divider and text are shown together when its text is
                // non-empty and hidden together otherwise. The same pattern repeats for album,
                // year, shoutcast and description.
                headerText = trackInfoView.findViewById(R.id.artist_heading);
                sepLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerText != null)
                        headerText.setVisibility(View.VISIBLE);
                    if (sepLine != null)
                        sepLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerText != null)
                        headerText.setVisibility(View.GONE);
                    if (sepLine != null)
                        sepLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerText = trackInfoView.findViewById(R.id.album_heading);
                sepLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerText != null)
                        headerText.setVisibility(View.VISIBLE);
                    if (sepLine != null)
                        sepLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerText != null)
                        headerText.setVisibility(View.GONE);
                    if (sepLine != null)
                        sepLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerText = trackInfoView.findViewById(R.id.year_heading);
                sepLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerText != null)
                        headerText.setVisibility(View.VISIBLE);
                    if (sepLine != null)
                        sepLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerText != null)
                        headerText.setVisibility(View.GONE);
                    if (sepLine != null)
                        sepLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerText = trackInfoView.findViewById(R.id.shoutcast_heading);
                sepLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerText != null)
                        headerText.setVisibility(View.VISIBLE);
                    if (sepLine != null)
                        sepLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (headerText != null)
                        headerText.setVisibility(View.GONE);
                    if (sepLine != null)
                        sepLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerText = trackInfoView
                        .findViewById(R.id.description_heading);
                sepLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerText != null)
                        headerText.setVisibility(View.VISIBLE);
                    if (sepLine != null)
                        sepLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post, so it runs after the
                        // description has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (headerText != null)
                        headerText.setVisibility(View.GONE);
                    if (sepLine != null)
                        sepLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows. Otherwise no
        // offset is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                progressActionPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(Radio263434.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio263434_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so another onStart or a playTrack call before
        // the callback does not bind again.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.mivorio.dev513556.app519050.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra(
                    "com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                    3);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind leaves it false and onStop
        // does not unbind.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only while their field is null. onStop unregisters and clears
        // them, so registrations stay paired with starts and stops.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // onStop clears seekBar, so it is looked up again here.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // Catches up with the service's state when the connection is already live; otherwise
        // onServiceConnected does this.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved to its file unless the manager is busy with it.
        if (playlistExpandable
                && !Radio263434_PlaylistManager.isBusy(this)) {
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
        // The service is unbound whenever a bind was requested or a connection was made.
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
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

        // Cached views are dropped, so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        hideRefreshAction();

    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * True only when a service reference exists, a playlist exists and the service holds the same
     * list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(final int ringtoneType,
                                                           final int position) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings
                                                .ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:"
                                        +
                                        "com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent,
                                        50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel, so the listener has to switch on the button it
     * is given.
     */
    private void showConfirmDialog(String message,
                                          DialogInterface.OnClickListener clickListener,
                                          DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. It then restores the
     * scroll position and plays any pending autoplay track.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_radio263434));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        AudioService service = audioService;
        if (playlist != null && service != null) {
            boolean playing = false;
            // The requested track plays when the service is stopped, or paused on a different
            // list. A track of this list that is already playing or paused is left alone. The
            // index is consumed either way.
            if (autoPlayTrack >= 0) {
                playing = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumeFromStart = false;
            } else if (resumeFromStart) {
                playing = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playing)) {
                    playTrack(0);
                }
                resumeFromStart = false;
            }
        }
    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE. The list position uses
     * getPreferences instead, which belongs to this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode first, then the playlist's mode, then the service's mode, then
     * SEQUENTIAL. A playlist whose mode field is null makes the result null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(saved);
        }

        if (mode == null) {
            Playlist list = playlist;
            if (list != null) {
                mode = list.shuffleMode;
            } else {
                AudioService service = audioService;
                if (service != null) {
                    mode = service.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Sets the mode on the local list and on the service's list, which may be the same object,
     * then stores it. A null or empty message shows no toast, as when the options menu calls this.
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
        SharedPreferences prefs = getPrefs();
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
     * Changes the service through its method and the local list through its field. The stored
     * REPEAT_MODE is what PlaylistManagerReceiver applies to newly loaded lists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * A backgroundColor of -1 takes the toolbar theme's text colour as themeColor; any other value
     * is used as given. accentColor is taken from the toolbar theme and falls back to themeColor.
     * Play, pause and stop icons and the title and time texts are tinted with themeColor.
     */
    private void applyToolbarColors(int backgroundColor) {
        if (backgroundColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeRes != 0) {
                backgroundColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this,
                                themeRes));
                themeColor = backgroundColor;
            }
        } else {
            themeColor = backgroundColor;
        }
        accentColor = themeColor;
        int theme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(themeColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(themeColor);

        image = (ImageView) findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(themeColor,
                    PorterDuff.Mode.SRC_IN);
    }

    /**
     * Expands the refresh item's action view to show progress. With no menu yet, it only records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    /**
     * Collapses the spinner and drops any pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActionPending = false;
    }

    private void refreshPlaylist() {
        // Gives the manager an empty list named like the one onCreate builds, with the current
        // shuffle mode and repeat OFF, plus the resource array ids and the file name.
        // SAVE_AFTER_EXPANDING is set, and the spinner shows until PLAYLIST_EXPANDED or
        // ERROR_EXPANDING arrives.
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio263434_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio263434/radio_playlist_66";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio263434_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio263434_track_files);
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio263434_track_titles);
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio263434_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio263434_track_types);
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Radio263434" + "_playlist.json");
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Pause is shown only when isPlaying is true and the service holds this list; otherwise play
     * is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playerIsPlaying = false;
        if (isPlaying) {
            playerIsPlaying = isPlayingCurrentPlaylist();
        }

        ImageButton button = playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
            if (button != null)
                playButton = button;
        }
        if (button != null) {
            if (playerIsPlaying)
                button.setVisibility(View.GONE);
            else
                button.setVisibility(View.VISIBLE);
        }

        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
            if (button != null)
                pauseButton = button;
        }
        if (button != null) {
            if (playerIsPlaying)
                button.setVisibility(View.VISIBLE);
            else
                button.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the time view from its field or looks it up and caches it; nothing happens when the
     * layout has none.
     */
    private void setTimeText(String text) {
        TextView view = currentTimeView;
        if (view == null) {
            view = (TextView) findViewById(R.id.time_current);
            if (view != null)
                currentTimeView = view;
        }
        if (view != null)
            view.setText(text);
    }

    /**
     * Records the request, then checks storage permission. With permission, the sound is set at
     * once. Without it, permission is requested, after an explanation dialog if the user declined
     * before, and onRequestPermissionsResult finishes the work.
     */
    private void setItemAsSound(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, a dialog explains the request first. OK asks with
            // permissionRequestCode as the request code; Cancel or dismissal clears the pending
            // request.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(
                        R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.
                                                requestPermissions(
                                                        Radio263434.this,
                                                        new String[]{
                                                                Manifest.
                                                                        permission.
                                                                        WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request was handled at once, so the pending fields are cleared here and not in
            // onRequestPermissionsResult.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * True only when Environment reports the external storage state as MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state;

        state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static String eventName() {
        // Returns "radio_event": "Radio" lowercased, followed by "_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as a phone.
     */
    private boolean isNotFeaturePhone() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to load "Radio263434_playlist.json", passing the maximum age the caller
     * allows.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.action.LOAD",
                null, this, Radio263434_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Radio263434" + "_playlist.json");
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistToFile() {
        // The list is handed to the manager's static slot before the SAVE intent is sent, so the
        // manager has it when the service runs.
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.action.SAVE",
                null, this, Radio263434_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Radio263434" + "_playlist.json");
        Radio263434_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateControls() {
        // Does nothing unless the service is playing this list. The title is refreshed only when
        // the title view cache was cleared. The time comes from the service position, and the
        // one-second progress ticking starts again while playing.
        AudioService service = audioService;
        if (service != null) {
            if (isPlayingCurrentPlaylist()) {
                boolean hasTrackTitle = service.hasCurrentTrack();
                if (hasTrackTitle) {
                    if (trackTitleView == null) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int newPosition;

                    newPosition = service.getPosition();
                    if (newPosition != -1) {
                        setTimeText(TimeFormatter.format(newPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        View view = currentTimeView;
                        if (view != null) {
                            // Removing first keeps only one pending tick, however often this runs.
                            view.removeCallbacks(progressRunnable);
                            view.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(service.isPlaying());
            }
        }
    }

    /**
     * Mirrors the service's broadcasts on the screen. A broadcast about another list is ignored,
     * so this screen shows only its own list's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            int newPosition;

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                        0);

                // The state arrives as an enum name and is turned back into PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        stateName);
                switch (state) {
                    // Preparing shows the pause button early, stops blinking and resets the seek
                    // bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        BlinkTimer timer = blinkTimer;
                        if (timer != null && currentTimeView != null) {
                            timer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        SeekBar bar = seekBar;
                        if (bar != null)
                            bar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        timer = blinkTimer;
                        if (timer != null && currentTimeView != null) {
                            timer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        timer = blinkTimer;
                        if (timer != null)
                            timer.start();
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time. It blanks the title unless the
                        // title shows no_track or is null.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        timer = blinkTimer;
                        if (timer != null && currentTimeView != null) {
                            timer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change, so their state marks follow the
                // service.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing.
                SeekBar bar = seekBar;
                if (bar != null) {
                    newPosition = intent.getIntExtra(
                            "com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    bar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    newPosition = intent.getIntExtra(
                            "com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }

            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, new text blanks the title unless the
                // title already shows no_track.
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && (audioService.getState()
                            == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String errMessage = intent.getStringExtra(
                        "com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errMessage != null) {
                    setTrackTitle(errMessage);
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stores the text in statusText for saving and comparison, then writes it to the cached or
        // looked-up title view.
        statusText = title;

        TextView view = trackTitleView;
        if (view == null) {
            view = (TextView) findViewById(R.id.track_title);
            if (view != null)
                trackTitleView = view;
        }
        if (view != null)
            view.setText(title);
    }

    private void playTrack(int index) {
        // Moves this list's cursor, then acts only when the adapter has an item at index and a
        // service reference exists. The service gets this list without autoplay and a PLAY intent
        // for the index.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        Radio263434.this, audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                        index);
                startService(intent);

                // Clearing the cache makes updateControls fetch the new track's title.
                trackTitleView = null;

                // The reference can outlive a disconnect, so the service is bound again with the
                // play intent when no connection is live. Otherwise the controls refresh now.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager. Loaded and expanded lists replace the current
     * one, a missing file triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService boundService = audioService;
            String stringStatus;
            PlaylistStatus status;
            Playlist playlist;

            String action = intent
                    .getAction();
            if ("com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the field is replaced: true when the service holds no list, or
                // the same list as the one about to be replaced.
                boolean serviceHasCurrentPlaylist = false;
                if (boundService != null) {
                    Playlist svcPlaylist = boundService
                            .getPlaylist();
                    if (svcPlaylist == null
                            || svcPlaylist.isSamePlaylist(Radio263434.this
                            .playlist)) {
                        serviceHasCurrentPlaylist = true;
                    }
                }

                // A loaded list gets the saved repeat mode, else off, and the current shuffle
                // mode. The values stored in the file are not used.
                Playlist.RepeatMode repeatMode
                        = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode
                        = getShuffleMode();

                playlist
                        = Radio263434_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    Radio263434.this.playlist = playlist;
                    Radio263434.this.playlist
                            .repeatMode = repeatMode;
                    Radio263434.this.playlist
                            .shuffleMode = shuffleMode;
                    syncPlaylistWithService(
                            Radio263434.this.playlist);
                    setupAdapter();

                    // The loaded list is written back to its file with the modes just applied.
                    savePlaylistToFile();

                    // boundService is non-null whenever serviceHasCurrentPlaylist is true, because
                    // the flag is only set inside the null check above.
                    if (serviceHasCurrentPlaylist) {
                        boundService.setPlaylist(
                                Radio263434.this.playlist);
                        boundService.playerType = 3;
                    }
                    // A paused track of the new list restarts the blinking time.
                    updateControls();
                    boundService = audioService;
                    if (boundService != null) {
                        if ((boundService.getState()
                                == AudioService.PlaybackState.Paused)
                                && isPlayingCurrentPlaylist()) {
                            BlinkTimer timer = blinkTimer;
                            if (timer != null)
                                timer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that could not be loaded is rebuilt from resources by expansion.
                refreshPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED, but without the file save; refreshPlaylist
                // already asked for saving after expansion.
                boolean serviceHasCurrentPlaylist = false;
                if (boundService != null) {
                    Playlist svcPlaylist = boundService
                            .getPlaylist();
                    if (svcPlaylist == null
                            || svcPlaylist.isSamePlaylist(Radio263434.this
                            .playlist)) {
                        serviceHasCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode
                        = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode
                        = getShuffleMode();

                playlist
                        = Radio263434_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    Radio263434.this.playlist = playlist;
                    Radio263434.this.playlist
                            .repeatMode = repeatMode;
                    Radio263434.this.playlist
                            .shuffleMode = shuffleMode;

                    syncPlaylistWithService(
                            Radio263434.this.playlist);

                    setupAdapter();

                    if (serviceHasCurrentPlaylist) {
                        boundService.setPlaylist(
                                Radio263434.this.playlist);
                        boundService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no list.
                hideRefreshAction();
            } else if ("com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Radio263434.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by hiding the spinner. An unknown
                // status name makes valueOf throw IllegalArgumentException.
                stringStatus = intent.getStringExtra(
                        "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    status = PlaylistStatus
                            .valueOf(stringStatus);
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

    /**
     * Gives the service the new list, carrying over the playing position when the service's list
     * is the same list. Without a service or a new list, nothing happens.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        AudioService svc = audioService;
        if (svc == null)
            return;
        if (newPlaylist == null)
            return;
        Playlist svcPlaylist = svc.getPlaylist();
        if (svcPlaylist != null) {
            Playlist.prepare();
            if (!svcPlaylist.matches((Object) playlist)) {
                // A different list in the service is left alone, and the method returns before
                // handing the new list over.
                if (!svcPlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service's index is kept when its item is still the current item. Otherwise
                // the playing item is searched in the new list, first as an item and then by uri.
                // Example: index -1, with the playing song at row 7 of the new list, gives 7. No
                // match leaves the new list's index unchanged.
                int index = svcPlaylist.getCurrentIndex();
                if (index == -1
                        || !AudioItem.areSame(svcPlaylist
                        .getItem(index), svc.getCurrentItem())) {
                    index = -1;
                    AudioItem songBeingPlayed
                            = svc.getCurrentItem();
                    if (songBeingPlayed != null) {
                        index = newPlaylist
                                .indexOf(songBeingPlayed);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(songBeingPlayed.uri);
                    }
                }

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes the service's playback state, so rows can show it.
            newPlaylist.playbackState = svc.getState();
        }
        // Also reached when the service had no list, which then simply takes the new one.
        svc.setPlaylist(newPlaylist);
        svc.playerType = 3;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, plus the list's playback state
     * and current index, in this activity's own preferences.
     */
    private void saveListPosition() {
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            int firstIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
                firstIndex = 0;
            SharedPreferences prefs;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor
                        = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the stored row is read back; a missing value scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            LinearLayoutManager layoutManager = this.layoutManager;
            if (layoutManager != null)
                layoutManager
                        .scrollToPosition(firstIndex);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Empty or null text shows nothing. The single Toast is created on first use and then only
     * retexted.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Radio263434.this, "",
                        Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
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
     * Checks storage, the row and the item type in turn, with a toast for each failure. It then
     * sends SetRingtoneService the item, the list's folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio263434.this,
                                getString(R.string
                                        .unable_to_set_live_stream,
                                        soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // a ringtone needs a phone radio.
                        if (isNotFeaturePhone()
                                || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Radio263434.this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE",
                                    type);

                            startService(intent);
                        } else {
                            Toast.makeText(Radio263434.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Radio263434.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio263434.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio263434.this,
                    getString(R.string
                            .unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for the error toasts. Types other than ringtone, notification and alarm
     * throw IllegalArgumentException, and the shown callers pass only those three.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * For example, title "Song", artist "Band" and year "1999" give "Song (Band, 1999)", while
     * album "LP" alone gives "Song (LP)". Without a title, the uri is used. A non-empty result is
     * passed through listening_to; otherwise an empty string is returned.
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
                    // Title (artist, album, year), leaving out empty parts
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (!hasAlbum) {
                        // With only a year, title "Song" and year "1999" give "Song (1999)".
                        if (hasYear)
                            details += year;
                    } else {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    title = details + ")";
                }
                if (item.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // An untitled item falls back to its uri. With neither, the result is the empty
                // string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the UI thread. The spinner is
     * removed, the fields are filled, the scroll offset is reset, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real info, the title gains the info text after a blank line: "Song" and "Live" give
     * "Song", two line separators, then "Live". The stream stats are built one per line. Info is
     * compared by reference with StreamInfo.empty(). Artist, album and year are always blanked.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;
            // Status 0 gives the offline string and any other value the online string. Listener
            // counts and the bitrate follow one per line.
            shoutcast = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null uri that differs from lastBadHtml. A null uri gives false, so a live
     * stream without a uri gets empty info.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache path for that name.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Background pass over the playlist. It brings cache records into line with the files on disk
     * and with the service's playback, and redraws the rows when anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio263434 activity;


        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemsChanged = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // Queued downloads are restarted only while NetworkState reports a connection.
                boolean downloadAllowed
                        = NetworkState
                        .isConnected();
                AudioItem currentlyPlaying = null;
                if (activity.audioService != null) {
                    boolean audioServiceHasCurrentPlaylist
                            = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // to which each row is compared.
                    currentlyPlaying = (audioServiceHasCurrentPlaylist)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size()
                            ; i < n; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item
                                = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String audioUrl = item.uri;
                        boolean isCurrentTrack = item.matches(
                                currentlyPlaying);
                        boolean itemCached
                                = activity.audioCacheService
                                .contains(audioUrl);
                        if (itemCached) {
                            CacheItem cacheItem
                                    = activity.audioCacheService.getCacheItem(audioUrl);
                            // An entry marked downloadRequested loses that mark when its file is
                            // gone. A DOWNLOADED entry is confirmed
                            // when the file is there, and reset to NONE when it is not.
                            if (cacheItem.cached) {
                                if (!activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(audioUrl, false);
                                    itemsChanged = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity
                                            .isCachedFile(cacheItem
                                                    .fileName)) {
                                        activity.audioCacheService.setCached(audioUrl,
                                                true);
                                    } else {
                                        activity.audioCacheService
                                                .setState(audioUrl,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }

                            CacheItem.CacheState downloadState = cacheItem.state;
                            // A QUEUED entry is queued again when the network allows; only
                            // downloadable items that are not live streams qualify.
                            if (downloadAllowed
                                    && downloadState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((downloadState == CacheItem.CacheState.PLAYING
                                    || downloadState == CacheItem.CacheState.STREAMING)) {
                                if (!audioServiceHasCurrentPlaylist
                                        || !isCurrentTrack) {
                                    activity.audioCacheService
                                            .setState(audioUrl,
                                                    CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }
                        if (audioServiceHasCurrentPlaylist) {
                            if (isCurrentTrack) {
                                CacheItem.CacheState newState;
                                // The current track is marked STREAMING or PLAYING while it plays,
                                // or PAUSED while it is paused.
                                if (activity.audioService.isPlaying()) {
                                    newState = (activity.audioService.isStreaming())
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // stored state and counts as no change.
                                    continue;
                                }
                                activity.audioCacheService
                                        .setState(audioUrl,
                                                newState);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service reference only the disk checks run, with the same rules as
                    // the loop above.
                    for (int i = 0, n = activity.playlist.size()
                            ; i < n; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item
                                = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String audioUrl = item.uri;
                        boolean itemCached
                                = activity.audioCacheService
                                .contains(audioUrl);
                        if (itemCached) {
                            CacheItem cacheItem
                                    = activity.audioCacheService.getCacheItem(audioUrl);

                            if (cacheItem.cached) {
                                if (activity
                                        .isCachedFile(cacheItem
                                                .fileName)) {
                                    continue;
                                } else {
                                    activity.audioCacheService
                                            .setCached(audioUrl,
                                                    false);
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED) {
                                if (activity
                                        .isCachedFile(cacheItem
                                                .fileName)) {
                                    activity.audioCacheService
                                            .setCached(audioUrl,
                                                    true);
                                } else {
                                    activity.audioCacheService
                                            .setState(audioUrl,
                                                    CacheItem.CacheState.NONE);
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            if (!isCancelled() && itemsChanged) {
                RecyclerView list = activity.recyclerView;
                if (list != null) {
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Fills the track info fields from a file's tags and opens the dialog. (Nested: the top-level
     * name is another station's.)
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        /**
         * The activity to fill and the item whose info was requested, both fixed when the fetch
         * starts.
         */
        final Radio263434 radio;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio263434 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The spinner is removed and the fetch state cleared before the fields are filled, so
            // a later request starts clean.
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.pendingItem = null;

            radio.trackInfoTitle = item.title;
            // A null info still shows the dialog, with blank artist, album and year.
            if (info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }

            radio.trackInfoShoutcast = "";
            // Only the description comes from the item; the shoutcast section stays hidden for
            // files.
            radio.trackInfoDescription = item.description;
            // showingTrackInfo is set before showDialog, so the dialog is filled with the new fields.
            radio.showingTrackInfo = true;
            radio.trackInfoScrollY = 0;
            radio.showDialog(2);
        }
    }
}
