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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener: row taps go through onItemClick to playTrack, and the context menu stores
 * the row index as each menu item's id and the action as its group id, which onContextItemSelected
 * reads back.
 */
public class Shoutcastradio_1628596567_361f44350b extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Also read by PlaylistCacheTask through its activity reference, to redraw the rows after
     * cache states change.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveListState and restoreListScroll can read and set the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource is also the toolbar title set in onCreate.
        return getString(R.string.Shoutcastradio_1628596567_361f44350b_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        // The analytics calls in this class pass the literal "Radio" as their category themselves,
        // so a change here does not reach those events.
        return "Radio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    private static boolean sFirstRun = true;
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the literal key shown.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton stopButton;

    /**
     * Station index used only to name a station in share texts when no track text is available; -1
     * means unset, and onCreate replaces it with StationNames.getDefaultIndex on each creation.
     */
    int lastRequestedTrack = -1;
    /**
     * Created on first use by showToast and then reused, so a second message replaces the text of
     * the same toast instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Starting colours only; applyToolbarColor replaces primaryColor with the swatch's or the
     * toolbar theme's text colour and derives secondaryColor from it.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Set only by onToolbarSwatchReady, from a vibrant swatch colour other than -1, and painted as
     * the background of the music-controls bar.
     */
    private int toolbarColor;
    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared in onDestroy; almost
     * every playback path checks it for null first, because clicks and broadcasts can arrive
     * before the bind has completed.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true once the connection callback has run, and serviceBinding covers
     * the gap between bindService and that callback. onStart binds only when both are false, and
     * onStop unbinds when either is true, so each bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService in onStart, so it turns true as soon as the bind
     * request is accepted, before cacheConnection has supplied audioCacheService.
     */
    private boolean cacheServiceBound;
    /**
     * Each flag gates one context-menu group, both when onCreateContextMenu adds the item and when
     * onContextItemSelected acts on it; with these starting values only the share item (group 4)
     * is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share action to the toolbar with its icon, false
     * removes the share item from the menu.
     */
    private boolean showShareAction = true;


    // Blinks the elapsed time while paused
    private boolean blinkVisible = false;
    /**
     * Each tick applies blinkVisible and then flips it, so the elapsed time alternates between
     * visible and invisible. The timer is started when playback is Paused and stopped on Playing,
     * Stopped, Preparing and in onStop, and each of those stops also forces the view back to
     * VISIBLE so it is not left hidden mid-blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public void run() {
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

    // Progress updating
    private final Handler handler = new Handler();
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Hands the seek listener the service only while the service holds this activity's
        // playlist; while another playlist plays the listener gets null instead of the service.
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    /**
     * Reads the service position on each run and shows it, with -1 meaning no position and shown
     * as 0:00. It reposts itself after 1000 ms only while the service reports playing, so the
     * chain ends by itself once playback pauses or stops, and updateProgressUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The position goes straight to setProgress and to TimeFormatter.format, so
                    // the seek bar and the time text both use the unit the service reports.
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar the same reading feeds only the time text, and the repost
                    // goes through timeCurrentView instead.
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Track info dialog
    private View trackInfoView;
    /**
     * Track-info dialog state, written to the bundle in onSaveInstanceState and read back in
     * onCreate so dialog 2 can be rebuilt with the same text and scroll position after the
     * activity is recreated.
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
     * Item whose track info is being fetched; set before showDialog(3) and cleared when the fetch
     * finishes, fails or is cancelled. A non-null value in a restored bundle makes onCreate pass a
     * max age of 0 when loading the playlist file.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI compared by isNewStream: a live stream whose URI equals it gets StreamInfo.empty()
     * instead of a new StreamInfoTask. Being volatile, a write from another thread is seen here
     * without locking.
     */
    volatile String lastBadHtml;

    // Playlist file/parsing status
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or onServiceConnected plays track 0; both clear it
     * afterwards.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean inStop;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * played once both the playlist and the service are available and then reset to -1, so it
     * plays at most once.
     */
    private int pendingAutoPlayTrack = -1;

    // The playlist file
    private Playlist playlist;

    // Refresh action shown while the playlist is expanding
    private MenuItem refreshItem;
    /**
     * refreshSpinning remembers a request to show the refresh action as expanded that came before
     * the menu item existed; onCreateOptionsMenu applies it. needRefreshAction decides whether the
     * refresh item is kept in the menu at all.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    // Rotation
    private int lastRotation = -1;

    // Receivers for playlist handling and audio-related broadcasts
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null checks in onStart rely on that reset so each receiver is registered once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receivers registered with this in-process manager see only broadcasts sent through
     * LocalBroadcastManager, not system-wide ones.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Created in cacheConnection once the cache service is connected, and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * During a ringtone request permissionRequestCode holds the context-menu group (1 ringtone, 2
     * notification, 3 alarm), which also serves as the permission request code, and
     * pendingRingtoneType holds the track index. Both return to -1 when the request ends, is
     * refused or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onStart registers every receiver through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1628596567_361f44350b_activity_title);

        // The controls layout is swapped in through a ViewStub; the null check covers a layout
        // without the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // radio_controls is the layout that replaces the stub.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);

            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the view hierarchy, so the later findViewById calls for
            // play, pause, stop and the seek bar find the inflated views.
            View musicControls = musicControlsStub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up play/pause/stop
        if (playButton == null) {
            // Each button is looked up only when not already cached and gets a listener only when
            // found, so a layout lacking one of them still works.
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

        // seekBar may stay null; progressUpdater and the position broadcast then update the time
        // text alone.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip relayout of
        // itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so this runs on every creation, including after recreation.
        if (lastRequestedTrack == -1) {
            lastRequestedTrack = StationNames.getDefaultIndex(this);
        }

        boolean showTrackInfo = false;

        // Restores the values onSaveInstanceState wrote; the keys, including LastBad7Html, must
        // stay identical in both methods.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info fetch was in progress at save time;
            // showTrackInfo records that for the max-age choice below.
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // statusText is reapplied at once so the title shows the last text before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // playlistExpandable is restored so that onRestart and onStop still use the playlist
            // file after recreation.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extra is read only on a fresh start; after recreation it has already been
        // consumed, and pendingAutoPlayTrack is not part of the bundle.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading, no new load is started: the activity waits for the
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        if (!Shoutcastradio_1628596567_361f44350b_PlaylistManager.isLoading(this)) {
            // The choice is made from the track types and track files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628596567_361f44350b_track_types, R.array.Shoutcastradio_1628596567_361f44350b_track_files);

            if (playlistExpandable) {
                // Playlist needs to be loaded from file
                needRefreshAction = true;

                // Skip the age check while track info is showing or being fetched
                long maxAge = (showingTrackInfo || showTrackInfo) ? 0 : 24 * 60 * 60 * 1000L;
                // maxAge is 0 or 24 × 60 × 60 × 1000 = 86,400,000 ms (one day) and reaches the
                // manager as the MAX_AGE_MILLISECS extra.
                loadPlaylistFile(maxAge);
            } else {
                // Playlist can be built right away
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1628596567_361f44350b/radio_playlist_50";

                builder = builder

                        .addTracks(this, R.array.Shoutcastradio_1628596567_361f44350b_track_files,
                                R.array.Shoutcastradio_1628596567_361f44350b_track_titles,
                                R.array.Shoutcastradio_1628596567_361f44350b_track_descriptions,
                                R.array.Shoutcastradio_1628596567_361f44350b_track_types);

                // The repeat mode here is OFF, while playlists arriving through the manager
                // receive getDefaultRepeatMode instead.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                // refreshPlaylistView creates the adapter on this first call; audioService is
                // still null during onCreate, so its autoplay branch does nothing yet and
                // onServiceConnected handles autoplay.
                playlist = builder.build();
                refreshPlaylistView();
            }

        } else {
            // After recreation needRefreshAction and playlistExpandable came from the bundle; only
            // a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628596567_361f44350b_track_types, R.array.Shoutcastradio_1628596567_361f44350b_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu does not exist yet during onCreate, so expandRefreshAction only
            // sets refreshSpinning, and onCreateOptionsMenu expands the item later.
            if (Shoutcastradio_1628596567_361f44350b_PlaylistManager.isExpanding(this)) {
                // Show the refresh action as expanding once it is available
                expandRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the toolbar theme's text colour; onToolbarSwatchReady may
        // later repaint with a swatch colour.
        applyToolbarColor(-1);
    }

    /**
     * statusText is updated even when the view cannot be found, because onSaveInstanceState and
     * AudioServiceReceiver read it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The view is cached after the first successful lookup; onStop leaves this cache in place.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is refilled only when
     * trackTitleView is null, which playTrack forces so the next update reads the new now-playing
     * text. While playing, the updater is removed before it is reposted, so repeated calls keep a
     * single one-second chain instead of stacking several.
     */
    private void updateProgressUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                // -1 from getPosition means there is no position yet.
                String time = pos != -1 ? TimeFormatter.format(pos) : "0:00";

                setTimeText(time);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * enablePlay is true only when the service is playing this activity's playlist: pause is then
     * shown and play hidden; in every other case play is shown and pause hidden. For example,
     * isPlaying true while the service plays another playlist still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean enablePlay = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (enablePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (enablePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play a track in the playlist.
     * @param index the track's zero-based index in the playlist
     */
    private void playTrack(int index) {
        // The index is stored even when no service is bound, so a later play click starts from it.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter rather than the playlist; with no adapter or no item at
        // that index nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service is given this playlist before the play action, so TRACK_INDEX refers to
            // it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The action and the class come from the service instance, so the intent targets
            // whichever service class is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            // Starting the service keeps playback running after onStop unbinds.
            startService(intent);

            // Let the next progress update refill the title
            trackTitleView = null;

            // If no bind is active, this one starts it and onServiceConnected refreshes the
            // controls; with a bound service they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * vibrantColor -1 means no swatch colour, so the controls bar keeps its background.
     * primaryTextColor is passed on unchanged, and -1 there makes applyToolbarColor fall back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    /**
     * Chooses primaryColor from the given colour or, with -1, from the toolbar theme's text
     * colour; with no toolbar theme the previous primaryColor stays. It then tints the play, pause
     * and stop icons, where SRC_IN keeps each icon's shape and replaces its colour, and colours
     * the title and time text.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor == -1) {
            // Use app-defined default
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = newColor;
            }
        } else {
            primaryColor = newColor;
        }

        // secondaryColor starts as primaryColor and is replaced by the theme's accent colour when
        // a toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView button;

        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Connection for AudioService, bound from onStart and from playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            serviceBinding = false;

            // Runs before the handover below, so it shows progress only if the service already
            // held this playlist.
            updateProgressUi();

            // A paused service restarts the blinking time that onStop stopped.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Without a local playlist the handover and autoplay wait; refreshPlaylistView
            // performs them when the playlist arrives.
            if (playlist == null || audioService == null) {
                return;
            }

            Playlist loadedList = audioService.getPlaylist();

            // A service without a playlist, or with an empty one, takes this activity's playlist.
            if (loadedList == null || loadedList.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                // Use the service's copy if it is the same playlist
                boolean samePlaylist = playlist.isSamePlaylist(loadedList);
                // When the service holds the same playlist, the activity adopts the service's
                // object, so index and state changes made by either side are seen by both, and the
                // adapter is pointed at it too. A different playlist in the service is left
                // playing as is.
                if (samePlaylist) {
                    playlist = loadedList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loadedList);
                    }
                }
            }

            // A launch track takes precedence over autoPlayPending; both are consumed here so
            // refreshPlaylistView does not play again.
            if (pendingAutoPlayTrack >= 0) {
                playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Without a launch track, a pending autoplay starts the first track.
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            serviceBinding = true;
        }
    };

    /**
     * Connection for AudioCacheService; the cache scan starts only here because PlaylistCacheTask
     * needs audioCacheService to be set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected first, then this activity's own cache file is
            // merged into it, before the scan reads any entry.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1628596567_361f44350b_cache.dat");
            // The task reads the activity's playlist and services through its activity field.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Shoutcastradio_1628596567_361f44350b.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceInfo = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // playerMode is refreshed from preferences on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds only when no bind is active or pending; onStop resets both flags. The bind intent
        // carries the START action and the player type extra.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null; onStop unregisters and
            // nulls it, so one start and stop cycle registers each receiver once.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }

        }

        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }

        }

        // Results from the playlist manager service: loaded, not loaded, saved, expanded and
        // error.
        if (playlistManagerReceiver == null) {
            // Register for playlist update broadcasts
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // onStop dropped the cached seekBar, so it is looked up again before the controls are
        // refreshed.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // With a service still referenced from before, the controls are refreshed at once;
        // otherwise onServiceConnected does it.
        updateProgressUi();
    }

    /**
     * Scrolls to the row saved under listIndex by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListScroll() {
        int index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Only listIndex is read back here.
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and that is stored as 0. The playback state name and current index are
     * written beside it, and commit writes synchronously before this returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from getPreferences, holding PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE, then the local playlist's mode, then the
     * service's, then SEQUENTIAL. A saved string that is not a ShuffleMode name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    /**
     * Applies the mode to the local playlist and to the service's playlist, which can be the same
     * object after onServiceConnected adopted it, then stores it so getPlaylistMode and later
     * builds use it. A null or empty toastMsg shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Get the RepeatMode to use for a newly loaded playlist.
     *
     * @return The RepeatMode to use.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        // Applied to every playlist that is loaded or expanded, replacing the repeat mode it
        // carried: the saved one, else OFF.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Same pattern as setPlaylistMode, but the service is told through setRepeatMode, and the
     * stored REPEAT_MODE becomes the mode given to playlists that are loaded or expanded later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored.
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

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys mirror those read in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // lastBadHtml is written even when null, and onCreate then reads null back.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog only while it is showing; otherwise no
        // scroll key is written and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshSpinning is saved under StartProgressWhenActionReady so a spin requested before
        // recreation resumes when the new menu is built.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListScroll can return to it.
        saveListState();
        inStop = false;
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Only expandable playlists are reloaded on return. readStatus reports the manager's last
     * result: EXPANDED expands again from the resources, SAVED reloads the file with the one-day
     * limit, and any other status keeps the current playlist.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Shoutcastradio_1628596567_361f44350b_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Previously expanded
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override public void onStop() {
        super.onStop();

        // The playlist is written back unless a save is already running.
        if (playlistExpandable  && !Shoutcastradio_1628596567_361f44350b_PlaylistManager.isSaving(this)) {
                // Save the playlist before stopping
                savePlaylistFile();
        }

        // The cache scan is cancelled before its service is unbound; the scan checks isCancelled
        // between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // With audioCacheService null, the context-menu cache actions fall back to start
            // intents or do nothing.
            audioCacheService = null;
        }

        // Unbinding does not stop playback that was started with startService.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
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

        // The progress chain and the blink timer stop with the activity, and the time is left
        // visible for the next start.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Cached views
        trackTitleView = null;
        // The cached title and seek bar references are dropped here and looked up again on the
        // next start or update.
        seekBar = null;

        // A spinning refresh action is collapsed; onRestart or a later expand may start it again.
        collapseRefreshAction();
    }

    @Override public void onDestroy() {
        // A running info task is cancelled so it does not report into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a stop caused by a configuration change; onPause clears the flag again.
        inStop = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad slot is filled again after a delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The share item is pinned to the toolbar or removed according to showShareAction. The refresh
     * item is kept only when needRefreshAction is set, and a spin requested earlier through
     * refreshSpinning is applied now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first because the expanded playlist is shown through
                // refreshPlaylistView, which restores it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628596567_361f44350b");
                handled = true;
                break;

            case R.id.goto_current_track:
                // Going to the current track only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items act only when a playlist exists; otherwise they fall through to
            // super.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Builds the share text in order: the service's now-playing text, unless empty or
            // equal to the no_track string, followed by a shareable URI; else the local playlist's
            // current item; else the default station name. For example, now-playing text "Jazz FM"
            // with a shareable URI gives listening_to("Jazz FM"), a space, then the URI.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            &&
                            !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // This branch applies only when the service has no current track.
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    // lastRequestedTrack names the station for this last fallback.
                    shareText = getString(R.string.listening_to, StationNames.getName(this, lastRequestedTrack));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        // Unhandled items, including the shuffle items, go to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo fields each time it is shown; dialog 3 starts
        // the fetch that later opens dialog 2.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artiseHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHorzLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section (artist, album, year, the trackInfoShoutcast block and
                    // description) shows its heading, rule and text only when its string is
                    // non-empty, and hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artiseHeadingView != null) {
                            artiseHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistHorzLineView != null) {
                            artistHorzLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artiseHeadingView != null) {
                            artiseHeadingView.setVisibility(View.GONE);
                        }
                        if (artistHorzLineView != null) {
                            artistHorzLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumHorzLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumHorzLineView != null) {
                            albumHorzLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumHorzLineView != null) {
                            albumHorzLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearHorzLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearHorzLineView != null) {
                            yearHorzLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearHorzLineView != null) {
                            yearHorzLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHorzLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHorzLineView != null) {
                            shoutcastHorzLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastHorzLineView != null) {
                            shoutcastHorzLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHorzLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHorzLineView != null) {
                            descriptionHorzLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog is laid out;
                            // ScrollView clamps scrollTo to its content, which has no height
                            // before layout.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionHorzLineView != null) {
                            descriptionHorzLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // pendingItem was set by onContextItemSelected before showDialog(3).
            final AudioItem requestedItem = pendingItem;

            if (requestedItem != null) {
                // Live streams are queried with StreamInfoTask, unless isNewStream finds the URI
                // equal to lastBadHtml.
                if (requestedItem.type.isLiveStream()) {
                    if (isNewStream(requestedItem.uri)) {
                        pendingItem = requestedItem;

                        // StreamTrackListener receives the result, and infoTask is kept so
                        // cancelling dialog 3 can cancel the task.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamTrackListener(this, requestedItem));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(requestedItem.uri);
                    } else {
                        // This stream is already known to have no track info
                        loadTrackInfo(requestedItem, StreamInfo.empty());
                    }
                } else {
                    // Non-stream items report through TrackInfoHandler, whether read from an asset
                    // or fetched remotely.
                    pendingItem = requestedItem;
                    TrackInfoCallback taskHandler = new TrackInfoHandler(this, requestedItem);

                    // Assets are read through a file descriptor; the playlist's folder, or
                    // DEFAULT_AUDIO_FOLDER without a playlist, is prefixed. For example, uri
                    // "song.mp3" with folder "audio" opens "audio/song.mp3", and an empty folder
                    // opens the bare name.
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskHandler);
                        infoTask = assetInfoTask;

                        try {
                            String fileName = requestedItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileName = assetFolder + "/" + fileName;
                            }
                            // openFd throws for an asset that is compressed or absent, which the
                            // catch below handles.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            // On failure the state is cleared and dialog 3 is removed through a
                            // post, so the removal runs after showDialog has finished with it.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is fetched by its URI in a background task.
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(taskHandler);
                        infoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(requestedItem.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, and dialog 3 is removed once
                // showing completes.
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
    }

    /**
     * Called once per id until removeDialog; dialog 2 keeps its inflated view in trackInfoView,
     * which onPrepareDialog and onSaveInstanceState read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // Both ways of closing clear showingTrackInfo so the
                                        // dialog is not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Indeterminate progress shown while the info task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // removes the dialog so the next showDialog(3) creates a fresh one; with
                        // no task nothing is reset.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play hands the service this playlist and starts at the playlist's current index,
                // or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", track);
                    // The play intent repeats the player type extra used by the onStart bind.
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628596567_361f44350b");
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local index moves and the rows are redrawn, so the next play
                // starts from the new track.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Shoutcastradio_1628596567_361f44350b.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Shoutcastradio_1628596567_361f44350b.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent to the service whatever playlist it holds.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF, so the first press then gives ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // A negative index is ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628596567_361f44350b");
    }

    /**
     * Called when the context menu for the list item is created
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // The track index becomes each menu item's id and the group id names the action, which
        // onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track-info item (group 6) appears only for an existing item; otherwise the
            // header falls back to a generic title.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item also needs a phone radio; the notification and alarm items need only
        // their flags.
        if (ringtoneAllowed && hasCellularPhone()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 goes to super.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        boolean cacheActionDone = false;
        boolean playStarted = false;
        Intent intent = null;

        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound: with WRITE_SETTINGS
            // already allowed they go on to the storage-permission step, otherwise the user is
            // first asked to grant it.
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

            case 4:
                if (shareAllowed) {
                    AudioItem shareItem;
                    if (playlist != null) {
                        shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            // getNowPlayingText returns an empty string for an item with neither
                            // title nor URI, and the station name is used then.
                            String shareText = getNowPlayingText(shareItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, lastRequestedTrack));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // Stores the item and shows dialog 3, whose onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                // Groups 11 to 19 act on the audio cache and on playback of a single row; any
                // other group goes to super.
                switch (item.getGroupId()) {
                    case 11:
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(itemId);
                            // Group 11 downloads a downloadable non-stream item with a
                            // PendingIntent that plays it: a PLAY intent for AudioService is
                            // wrapped and handed to the cache service together with the download
                            // request.
                            if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                // Two request codes from RequestCodes.next keep the play and load
                                // PendingIntents apart, because PendingIntents with equal request
                                // codes and matching intents are shared.
                                int playActionRequestCode = RequestCodes.next();

                                Playlist playlist = this.playlist;
                                String title = cacheItem.title;

                                // The intent targets AudioService with the PLAY action and this
                                // row's index.
                                Intent playActionIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);

                                playActionIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                                playActionIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                                if (playlist != null) {
                                    playActionIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                                }

                                // The play intent also carries the playlist id, the manager's
                                // action prefix, the title when non-empty, and a PendingIntent
                                // that loads this activity's playlist file.
                                playActionIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1628596567_361f44350b_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playActionIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                                }

                                Intent loadIntent = Shoutcastradio_1628596567_361f44350b_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1628596567_361f44350b_playlist.json");

                                playActionIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                loadIntent,
                                                0));

                                // With flags 0, an existing matching PendingIntent is returned
                                // with its old extras.
                                PendingIntent autoplayIntent = PendingIntent.getService(this, playActionRequestCode, playActionIntent, 0);

                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes through a DOWNLOAD start intent with AUTOPLAY
                                    // true.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(cacheItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", cacheItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    playStarted = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        // Group 12 queues a download without autoplay, directly or through a
                        // DOWNLOAD start intent with AUTOPLAY false.
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(itemId);
                            if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", cacheItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.queueDownload(cacheItem.uri);
                                }
                            }
                        }
                        break;

                    case 13:
                        // Group 13 cancels a download, and only while the cache service is bound.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem cacheItem = playlist.getItem(itemId);
                            if (cacheItem != null) {
                                audioCacheService.cancelDownload(cacheItem.uri);
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        // Groups 14 and 15 play the row through playTrack, which sets the index
                        // and binds if needed.
                        playTrack(itemId);
                        playStarted = true;
                        break;

                    case 16:
                        // Groups 16 and 17 pause or stop only when the row is the current track of
                        // the service's playlist.
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;

                    case 18:
                        // Group 18 resets the stored progress of the row's URI to 0, stopping
                        // playback first when the row is the one playing; rows are redrawn only
                        // when a reset was made.
                        if (audioService != null && playlist != null) {
                            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                            if (playingThisPlaylist) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }

                                cacheActionDone = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                    cacheActionDone = true;
                                }
                            }

                            if (cacheActionDone) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:
                        // Group 19 deletes the cached file, directly or through a DELETE start
                        // intent.
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(itemId);
                            if (cacheItem != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", cacheItem.uri);
                                    startService(deleteIntent);
                                } else {
                                    audioCacheService.delete(cacheItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }

                // Groups 11, 14 and 15 are the ones that can count as a play for analytics.
                if (playStarted) {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628596567_361f44350b");
                }
        }

        // Selections reaching here count as handled even when a check above stopped the action.
        return true;
    }

    /**
     * Scans the playlist against the cache index in the background and returns whether any row's
     * cache state changed; onPostExecute redraws the list when it did. The activity's fields are
     * read from the background thread, and the local copies keep one playlist and one cache
     * service for the whole scan.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Shoutcastradio_1628596567_361f44350b activity;

        @Override protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needViewUpdate = false;

            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            // Without both a playlist and a cache service there is nothing to check, and the
            // result is false.
            if (currentPlaylist == null || cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }

                return needViewUpdate;
            }

            // Queued downloads are started only while a network is connected.
            boolean downloadEnabled = NetworkState.isConnected();

            final AudioService player = activity.audioService;
            // With no audio service only the cache flags are reconciled with the files on disk.
            if (player == null) {
                // Service not running, so only check the cached files
                int size = currentPlaylist.size();

                for (int i = 0; i < size; ++i) {
                    // cancel(true) from onStop is noticed here between items.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = currentPlaylist.getItem(i);

                    if (item != null) {
                        String key = item.uri;
                        if (cacheService.contains(key)) {
                            CacheItem ci = cacheService.getCacheItem(key);

                            // An entry marked available whose file is gone is marked unavailable.
                            // A DOWNLOADED entry that is not available becomes available if its
                            // file exists and is reset to NONE if it does not; both outcomes need
                            // a redraw.
                            if (ci.cached) {
                                if (!activity.isCached(cacheService, ci.fileName)) {
                                    cacheService.setCached(key, false);
                                    needViewUpdate = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCached(cacheService, ci.fileName)) {
                                    cacheService.setCached(key, true);
                                } else {
                                    cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                needViewUpdate = true;
                            }
                        }
                    }
                }
                return needViewUpdate;
            }

            // isNewPlaylist is true when the service holds this same playlist. Only then is the
            // service's current item used; AudioItem.empty() stands in otherwise.
            boolean isNewPlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
            AudioItem currentItem = isNewPlaylist ? player.getCurrentItem() : AudioItem.empty();

            // Check each item's state
            int size = currentPlaylist.size();
            for (int i = 0; i < size; ++i) {
                if (isCancelled()) {
                    break;
                }

                AudioItem item = currentPlaylist.getItem(i);

                if (item != null) {
                    String key = item.uri;
                    // The comparison is with the service's current item, or with AudioItem.empty()
                    // when the service holds another playlist.
                    boolean itemIsCurrent = item.matches(currentItem);

                    if (cacheService.contains(key)) {
                        CacheItem ci = cacheService.getCacheItem(key);

                        // The same file reconciliation as the serviceless pass above.
                        if (ci.cached) {
                            // Don't show the file as cached if it is gone
                            if (!activity.isCached(cacheService, ci.fileName)) {
                                cacheService.setCached(key, false);
                                needViewUpdate = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            if (activity.isCached(cacheService, ci.fileName)) {
                                cacheService.setCached(key, true);
                            } else {
                                cacheService.setState(key, CacheItem.CacheState.NONE);
                            }
                            needViewUpdate = true;
                        }

                        CacheItem.CacheState state = ci.state;

                        // Start queued downloads; mark items no longer playing as stopped
                        if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                            // A QUEUED entry is queued again while online, except for live streams
                            // and items that cannot be downloaded. A PLAYING or STREAMING entry
                            // that is not the service's current item is marked STOPPED.
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                cacheService.queueDownload(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) {
                            if (!isNewPlaylist || !itemIsCurrent) {
                                cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                needViewUpdate = true;
                            }
                        }
                    }

                    // The current item's entry is then set from the player: STREAMING or PLAYING
                    // while playing, PAUSED while paused, and other player states leave it as it
                    // was. For example, a playing live stream marks its row STREAMING.
                    if (isNewPlaylist && itemIsCurrent) {
                        if (player.isPlaying()) {
                            if (player.isStreaming()) {
                                // Currently streaming
                                cacheService.setState(key, CacheItem.CacheState.STREAMING);
                            } else {
                                // Currently playing
                                cacheService.setState(key, CacheItem.CacheState.PLAYING);
                            }
                            needViewUpdate = true;
                        } else if (player.isPaused()) {
                            cacheService.setState(key, CacheItem.CacheState.PAUSED);
                            needViewUpdate = true;
                        }
                    }
                }
            }
            return needViewUpdate;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Every return path of doInBackground yields a Boolean.
            boolean needViewUpdate = (Boolean) o;

            // A cancelled task does not redraw.
            if (!isCancelled()) {
                if (needViewUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 comes from requestWriteSettingsPermission. If the permission is now granted,
            // the stored group and track go on to the storage step; if not, the pending request is
            // dropped.
            case 50:
                // Returning from the WRITE_SETTINGS screen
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

    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 are the context-menu groups that setRingtoneWithPermission used as
            // request codes, mapped here to the matching ringtone type; the track comes from
            // pendingRingtoneType. A denial or an empty result does nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending ringtone request is finished either way
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private boolean canWriteSettings() {
        boolean result;

        // Before API level 23 (M) the WRITE_SETTINGS permission is granted at install, so no
        // runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * True only when a service is bound, a local playlist exists and isSamePlaylist accepts the
     * service's playlist; playback broadcasts, seeks and progress updates are filtered through it.
     */
    private boolean isPlayingThisPlaylist() {
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(serviceList);
    }

    /**
     * Stores the group and track, then asks for confirmation; OK opens the system WRITE_SETTINGS
     * screen for this package, and the answer returns through onActivityResult with code 50. Any
     * other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send the user to settings to grant the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, 50);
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
     * Second step of a ringtone request: ensures WRITE_EXTERNAL_STORAGE, then calls
     * setRingtoneFromTrack with the type for the group. Without the permission it asks, first with
     * an explanation when the system recommends one, and returns; onRequestPermissionsResult
     * continues from there.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is pressed, so it is the group stored above.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1628596567_361f44350b.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Don't ask for permission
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
            } else {
                // No need for a reason
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // We have all the permission we need. Make the ringtone now.
        switch (requestCode) {
            // Group 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm sound; any
            // other code does nothing.
            case 1:
                setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request is finished here, so the stored values are cleared.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise any phone type other than
     * PHONE_TYPE_NONE counts as a phone.
     */
    private boolean hasCellularPhone() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means mounted with read and write access; a read-only mount fails this
        // check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-stream item and,
     * for ringtones only, a phone; the first failure shows a toast and returns. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and replies with
     * broadcasts that SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index yields null and is reported as a failed selection.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            // A live stream can't be used as a ringtone
            String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            // No ringtone on a device without a phone
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(i);
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException; every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * @return The analytics event name, in the form of "[activity_type]_event"
     */
    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * A cache entry counts as present only when its file name is non-empty and the file at
     * getCachePath exists.
     */
    private boolean isCached(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private boolean isNewStream(String uri) {
        // A null URI is never new; any other URI is new unless it equals lastBadHtml, so a null
        // lastBadHtml makes every non-null URI new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager service to load this activity's JSON playlist file, with
     * maxAgeMillis sent as an extra; the answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1628596567_361f44350b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628596567_361f44350b_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setLoadedPlaylist, set before the SAVE
     * intent is sent, not through the intent itself.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1628596567_361f44350b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628596567_361f44350b_playlist.json");
        Shoutcastradio_1628596567_361f44350b_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager: a template with this
     * playlist's name, source, modes and owner is placed with setLoadedPlaylist, the arrays go as
     * resource IDs, and SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file.
     * The intent is built on the application context.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1628596567_361f44350b_PlaylistManager.class);

        Playlist.PlaylistBuilder templateBuilder = new Playlist.PlaylistBuilder(this);
        templateBuilder.name = "Shoutcastradio_1628596567_361f44350b/radio_playlist_50";
        templateBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        templateBuilder.shuffleMode = getPlaylistMode();
        templateBuilder.repeatMode = Playlist.RepeatMode.OFF;
        templateBuilder.ownerClassName = getClass().getName();

        Shoutcastradio_1628596567_361f44350b_PlaylistManager.setLoadedPlaylist(templateBuilder.build());

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1628596567_361f44350b_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1628596567_361f44350b_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1628596567_361f44350b_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1628596567_361f44350b_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628596567_361f44350b_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // collapses it.
        expandRefreshAction();
    }

    private void expandRefreshAction() {
        // With no menu item yet only refreshSpinning is set, and onCreateOptionsMenu expands the
        // item later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void collapseRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Collapsing always clears the pending request, even without a menu item.
        refreshSpinning = false;
    }

    /**
     * Creates the adapter on first use and swaps in the playlist afterwards, restores the saved
     * scroll position, then performs a pending autoplay if a service is present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as context and as both listeners of the adapter, with this
            // activity's own row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_shoutcastradio_1628596567_361f44350b));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after every refresh, including when a new playlist
        // arrives.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            boolean reloadedSamePlaylist;

            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so a pause within this same playlist is not interrupted; pendingAutoPlayTrack takes
            // precedence over autoPlayPending. For example, with the service paused on this
            // playlist, a pending track 2 is dropped without playing.
            if (pendingAutoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                reloadedSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !reloadedSamePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                reloadedSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !reloadedSamePlaylist)) {
                    playTrack(0);
                }
            }
            // Both pending requests are consumed once a service is present, whether or not
            // anything played.
            autoPlayPending = false;
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's current track.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. Callers assign the new playlist to the
        // playlist field first, so the matches check compares the service's playlist with
        // newPlaylist itself; a service playlist that neither matches it nor is the same playlist
        // is left untouched and keeps playing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first as an item and
                    // then by URI. For example, if the current item now sits at index 6 of the new
                    // list while the old index was 4, index 6 is chosen; a lookup that finds
                    // nothing leaves the new list's index unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceNowPlayingItem = audioService.getCurrentItem();
                        if (serviceNowPlayingItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceNowPlayingItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceNowPlayingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the new playlist reports what the service is
                // doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Every case past the early return ends with the service holding newPlaylist, with or
            // without a carried-over index.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /** The track info helpers: the finished task is let go. */
    void hideTrackInfoProgress() {
        infoTask = null;
    }

    /** No item is waiting for track info any more. */
    void resetTrackInfoState() {
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        // Dialog 2 will open scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Receives a live stream's result, or StreamInfo.empty() for a stream already known to have
     * none. The posted runnable does the view work on the handler's thread: it removes dialog 3,
     * fills the trackInfo fields and shows dialog 2, which onPrepareDialog populates.
     */
    void loadTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Both null and StreamInfo.empty() mean no stream data: the title is used alone
                    // and the Shoutcast section is left empty.
                    if (info != null && info != StreamInfo.empty()) {
                        // The platform line separator splits the lines of the title and of the
                        // stream block.
                        String lineSep = System.getProperty("line.separator");

                        // A song title is added after a blank line: item title "Station" with song
                        // "Tune" gives "Station", two line separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online; the
                        // listener counts and bitrate follow, one per line.
                        String statusText = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        trackInfoShoutcast = statusText + lineSep
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no artist, album or year, so those sections are hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // Set before showDialog(2) because onPrepareDialog fills the views only while
                    // it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStream(item.uri);
                }
            });
        }
    }

    /**
     * Examples: title "Song" with album "A" and year "1999" gives "Song (A, 1999)"; artist "B"
     * alone gives "Song (B)"; no extras gives "Song". A link item adds its URI after a space, and
     * an item with no title uses its URI alone. A non-empty result is wrapped in the listening_to
     * string; an empty one is returned as it is.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = item.title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlayingText += artist;

                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += year;
                        }
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = item.title;
                }

                // hasShareableUri decides whether the URI is appended, so "Song (A)" becomes "Song
                // (A)", a space and the URI.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }

            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title a non-empty URI stands alone; with neither the result is empty.
                nowPlayingText = item.uri;
            }
        }

        // Only a non-empty text is wrapped, so callers can test for the empty result and choose a
        // fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Intent receiver for progress update broadcasts and UI events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String intentAction = broadcastIntent.getAction();
            String shoutcastText;
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // another playlist's playback does not move these controls.
            if (!isPlayingThisPlaylist()) {
                // Intent is for a track in another playlist
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = broadcastIntent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                broadcastIntent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; valueOf throws on null or any
                // other string.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        // Playing refreshes progress, which restarts the one-second chain, shows
                        // the pause button and stops the blink.
                        updateProgressUi();

                        updatePlayButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking time; the progress
                        // chain ends by itself since the service no longer reports playing.
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    case Stopped:
                        // Stopped resets the seek bar and time, shows play, stops the blink, and
                        // clears the title unless it shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Preparing:
                        // Preparing shows the new now-playing text and the pause button and resets
                        // progress to 0:00 before the track starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so the adapter reflects the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The seek bar is moved only when present; the time text is updated either way.
                if (seekBar != null) {
                    int progress = broadcastIntent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String timeText = TimeFormatter.format(progress);
                    setTimeText(timeText);
                } else {
                    int progress = broadcastIntent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(progress);
                    setTimeText(timeText);
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                shoutcastText = broadcastIntent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no_track string; a non-empty one is shown as
                // received unless the condition below blanks it.
                if (shoutcastText != null && shoutcastText.length() != 0) {
                    // Keep the title cleared once playback has stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        shoutcastText = "";
                    }
                } else {
                    shoutcastText = getString(R.string.no_track);
                }

                setTrackTitle(shoutcastText);
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(intentAction)) {
                // A null message leaves the title unchanged.
                String errorMsg = broadcastIntent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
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
     * Intent receiver for broadcasts from a SetRingtoneService instance.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String intentAction = broadcastIntent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Intent receiver for broadcasts from the PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it asks whether the service had no
                // playlist or the old one.
                boolean isUsingService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved repeat mode and the current shuffle mode replace whatever the loaded
                // file carried.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // getPlaylistMode still reads the old playlist here, because the replacement comes
                // after.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1628596567_361f44350b_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist replaces the local one, then the service, the list, the
                    // file and the controls are updated in that order.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist already refers to newPlaylist at this point, which is what
                    // updateServicePlaylist compares against.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist, with the modes just applied, is handed back for saving.
                    savePlaylistFile();

                    if (isUsingService) {
                        // When the service had no playlist or the old one, it is given the new one
                        // again with the player type set.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressUi();

                    // Resumes the blinking time when the service is paused on the adopted
                    // playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file: the playlist is rebuilt from the resources, and that request
                // also saves it.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except for the save, which the expand request
                // already asked for; the refresh action collapses even when no playlist came back.
                boolean isUsingService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1628596567_361f44350b_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isUsingService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                collapseRefreshAction();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628596567_361f44350b.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                // Only ERROR_EXPANDING has a visible effect, stopping the refresh action; a STATUS
                // string that is not a PlaylistStatus name makes valueOf throw.
                String statusStr = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private TrackInfoHolder serviceInfo;
    /**
     * Last text given to setTrackTitle; saved in the bundle and compared with the no_track string
     * by the Stopped and NOW_PLAYING_TEXT_CHANGED handlers.
     */
    private String statusText;

}
