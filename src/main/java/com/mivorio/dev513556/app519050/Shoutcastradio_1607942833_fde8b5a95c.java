/*
 * Runs a radio station screen that builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService keeps per-track
 * cache state in step. onCreate either builds the playlist straight from array resources or asks
 * the playlist manager service to load or expand it; the manager's results come back as local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop undoes each of these, so binds and registrations are paired within one
 * started period. Playback broadcasts update the title, elapsed time and seek bar, and a runnable
 * reposted every second keeps the time moving while a track plays. Context menu choices lead to
 * ringtone setting after permission checks, sharing, cache actions, and a track info dialog filled
 * in by background lookup tasks.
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
 * Acts as its own click, list-item and context-menu listener, so every button press, row tap and
 * menu choice comes back to the handlers in this class.
 */
public class Shoutcastradio_1607942833_fde8b5a95c extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRunPending = true;

    /**
     * Static, so all instances share one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker ThemeChecker = new ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. isSamePlaylist compares it with the service's playlist to
     * decide whether playback broadcasts and controls apply to this screen, and manager broadcasts
     * replace it.
     */
    private Playlist playlist;
    /**
     * Holds the refresh item only while the options menu contains it, that is while refreshNeeded
     * is true. When it is null, startRefreshAnimation only records the request in
     * progressActionPending.
     */
    private MenuItem refreshMenuItem;
    private TrackInfoHolder trackInfoHolder;
    /**
     * The last text passed to setTrackTitle. It is saved and restored with the instance state, and
     * the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate fills in the default index from StationNames; the share actions use
     * it for their fallback "listening to" text.
     */
    int stationId = -1;
    /**
     * Together with pendingRingtoneType, remembers which context-menu group (1, 2 or 3) and which
     * playlist index are waiting on a permission prompt. pendingRingtoneType holds the track
     * index, not a ringtone type. Both go back to -1 when the prompt ends or is refused.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * True when the track-type and track-file arrays say the playlist can be expanded. Loading,
     * expanding and saving then go through the playlist manager service instead of a direct build
     * from arrays.
     */
    private boolean playlistExpandable;
    /**
     * autoPlay and autoPlayIndex are one-shot requests, consumed by whichever of
     * onServiceConnected or refreshList first finds both a playlist and a service. An index of 0
     * or more takes precedence over the plain flag.
     */
    private boolean autoPlay;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation so
     * the menu matches the playlist source.
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh-animation request made before the menu existed, so onCreateOptionsMenu can
     * start the animation once refreshMenuItem is found.
     */
    private boolean progressActionPending;
    private int autoPlayIndex = -1;
    private int toolbarColor;
    /**
     * These flags decide which entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on. As written, only share starts enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean shareVisible = true;

    private boolean textBlinkOn = false;

    /**
     * Created during construction, so it posts to the main thread's looper; the track info dialog
     * swaps and error toasts go through it so they run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Set true when the activity hands over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when a bind to the audio service has been requested but may not have connected yet.
     * onStart uses it to avoid binding twice, and onStop unbinds whenever either this or
     * serviceBound is set.
     */
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The background cache check started when the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private PlaylistCacheTask playlistUpdateTask;

    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the text of the one showing instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starts at a fixed value and is overwritten by applyThemeColor from the toolbar theme or the
     * swatch color.
     */
    private int accentColor = 0xdfffffff;
    private int accentDarkColor = 0xdfffffff;

    // track info dialog state
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched for progress dialog 3. It is saved as a Parcelable
     * under "GettingTrackInfo", so a recreated activity finds it again when the dialog is
     * prepared.
     */
    AudioItem pendingItem;
    TrackInfoTask trackTask;
    /**
     * URI that isNewHtml compares against. When a live stream's URI equals it, the status lookup
     * is skipped and empty stream info is shown. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the OK button or cancel; onSaveInstanceState and
     * onPrepareDialog use it to decide whether to store the scroll offset and fill the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Connection for the audio service. On connect it decides which playlist object the screen and
     * the service share, then carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference whose get() supplies the service; the null checks
            // below guard the case where it returns nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handover so the time text and the play and pause buttons
            // reflect what the service is already doing.
            updateProgress();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty copy of this same playlist, the screen
            // adopts the service's object so both share one current index and state. Otherwise,
            // when the service has no playlist or an empty one, it is given ours. A different
            // non-empty playlist in the service is left alone.
            if (Shoutcastradio_1607942833_fde8b5a95c.this.playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (Shoutcastradio_1607942833_fde8b5a95c.this.playlist.isSamePlaylist(p)) {
                        Shoutcastradio_1607942833_fde8b5a95c.this.playlist = p;
                        // The same player type value 3 that onStart sends as the PLAYER_TYPE extra
                        // when it binds.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adaptor = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adaptor != null) {
                            adaptor.setPlaylist(p);
                        }
                    }
                } else {
                    // Hands this screen's playlist to a service that has none or an empty one,
                    // with the same player type and auto-play off as the branch above.
                    audioService.setPlaylist(Shoutcastradio_1607942833_fde8b5a95c.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // The return ensures an explicit start index is played once, and autoPlay cannot
                // start track 0 on top of it.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns null while the service is playing a different playlist, so the seek listener
        // gets no service to move.
        @Override
        AudioService getAudioService() {
            return isPlayingCurrentPlaylist() ? audioService : null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is switched before this screen's own cache file is merged into it.
            // The update task is created only afterwards, because it reads
            // activity.audioCacheService when it starts.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1607942833_fde8b5a95c_cache.dat");
            playlistUpdateTask = new PlaylistCacheTask();
            playlistUpdateTask.activity = Shoutcastradio_1607942833_fde8b5a95c.this;
            playlistUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the holder means no cached track details outlive the cache service
            // connection.
            trackInfoHolder = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. textBlinkOn starts false, so
     * the first tick hides the time. stopBlinking forces it visible again.
     */
    private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then posts itself again one
     * second later only while the service reports playing, so the loop stops by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();

                    // A position of -1 means the service has none, and the text shows "0:00"
                    // instead of a formatted time.
                    if (msec != -1) {
                        seekBar.setProgress(msec);

                        String text = TimeFormatter.format(msec);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTime("0:00");
                    }
                    // Repeats on the seek bar's queue when one exists and on currentTimeView
                    // otherwise; both post to the main thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        String text = TimeFormatter.format(msec);
                        setCurrentTime(text);
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1607942833_fde8b5a95c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether a parent screen is reachable under the "material"
        // key.
        return ThemeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again after the base class's delayed load; onCreate also makes
        // the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int stringId = R.string.Shoutcastradio_1607942833_fde8b5a95c_activity_title;

        setToolbarTitle(stringId);

        // The stub is replaced by the radio_controls layout; if inflation yields nothing, the stub
        // is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up only if still null and gets a listener only if the layout has
        // it, so layouts without some of the buttons still work.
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
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // audio_main must contain R.id.recycler, since setHasFixedSize is called on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still at -1, so an index set earlier is kept.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean wasShowingTrackInfo = false;
        boolean pendingTrackInfo = false;
        // Restores the track info dialog state, the title text, the pending refresh animation and
        // the expandable flag under the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            AudioItem item = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = item;
            pendingTrackInfo = item != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view at once so the label is not blank until the
            // next broadcast.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restored here so the refresh animation can start once the menu is built.
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so rotating the screen does not replay an
        // auto-play request from the launching intent.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        // The plain auto-play flag always starts off; only an AutoPlayTrack index from the intent
        // can trigger playback.
        autoPlay = false;

        // is there a playlist already being loaded or expanded?
        if (!Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.isLoadingOrExpanding(this)) {
            // check for array resources
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1607942833_fde8b5a95c_track_types, R.array.Shoutcastradio_1607942833_fde8b5a95c_track_files);

            // The expandable path goes through the manager service and waits for its broadcast,
            // while the other path builds the playlist synchronously and fills the list
            // immediately.
            if (playlistExpandable) {
                boolean startPlaylistLoadOrExpand = !wasShowingTrackInfo && !pendingTrackInfo;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms, used when no track info dialog
                // was showing or pending; 0 is passed instead when one was.
                long maxAge = startPlaylistLoadOrExpand ? 24 * 60 * 60 * 1000 : 0;
                // Keeps the refresh item in the options menu for expandable playlists.
                refreshNeeded = true;
                startPlaylistLoad(maxAge);
            } else {
                // not expandable - use array
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1607942833_fde8b5a95c/radio_playlist_60";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Shoutcastradio_1607942833_fde8b5a95c_track_files,
                        R.array.Shoutcastradio_1607942833_fde8b5a95c_track_titles,
                        R.array.Shoutcastradio_1607942833_fde8b5a95c_track_descriptions,
                        R.array.Shoutcastradio_1607942833_fde8b5a95c_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // just wait until we get a broadcast
            if (savedInstanceState == null) {
                // The manager is already busy. The expandable flag is recomputed only on a fresh
                // start, because a restored bundle already carries it.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1607942833_fde8b5a95c_track_types, R.array.Shoutcastradio_1607942833_fde8b5a95c_track_files);
            }
            // An expansion in progress shows the refresh animation; if the menu is not built yet,
            // it is only recorded as pending.
            if (Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int playColor) {
        // -1 is treated as "no toolbar color". In that case only the play color is applied.
        // Otherwise the color is kept and the music_controls container, if found, is tinted with
        // it.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(playColor);
    }

    /**
     * With color -1, the accent becomes the text color of the toolbar theme, if the theme
     * attribute resolves to a nonzero id; otherwise the previous accent stays. The dark accent is
     * then derived from the accent through the same theme, and the play, pause and stop icons and
     * both text views are tinted.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int parentId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (parentId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, parentId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // The dark accent defaults to the accent itself and is replaced only when the toolbar
        // theme resolves.
        accentDarkColor = accentColor;
        int parentId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (parentId != 0) {
            accentDarkColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, parentId), accentColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon; when sharing is hidden, the
        // item is removed from the menu.
        if (shareVisible) {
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

        // refreshMenuItem is captured here, and a refresh animation requested before the menu
        // existed starts now. Without refreshNeeded, the item is removed and the field cleared so
        // no stale item is animated.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument base call takes over the rest of menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll position is saved before the manager is asked to expand, so the list can
            // return to it when refreshList runs on the EXPANDED broadcast.
            case R.id.refresh: {
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1607942833_fde8b5a95c");
                handled = true;
                break;
            }
            // This screen always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Shuffle choices leave handled false, so they are also passed to the base class after
            // being applied.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String currentInfo = "";
                // current playback?
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // yes - use currently playing track
                    String currentTrack = audioService.getNowPlayingText();
                    // The service's now-playing text is used unless it is empty or equals the
                    // no_track string. A remote current item then adds a space and its URI, for
                    // example the listening_to text followed by " " and the stream address.
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        currentInfo = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentInfo.length() > 0) {
                            currentInfo += " ";
                        }
                        currentInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // no - use the playlist's current track
                    AudioItem currentItem = playlist.getCurrentItem();
                    // With no playback, the playlist's own current item is used, through the same
                    // formatting as the per-row share.
                    currentInfo = buildListeningText(currentItem);
                }
                // If neither source yields text, the station name for stationId fills the
                // listening_to string.
                if (currentInfo.length() == 0) {
                    currentInfo = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        // Unhandled items, and the shuffle items, fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null or empty messages are ignored; otherwise the one reused Toast gets the new text and is
     * shown.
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
     * Resolution order is the saved "PLAYLIST_MODE" preference, then the screen's playlist, then
     * the service, then SEQUENTIAL. For example, with no saved value and no playlist yet, a bound
     * service in SHUFFLE gives SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The mode is applied to both the screen's playlist and the service's playlist, which may be
     * the same object, and is saved by name so getPlaylistMode returns it later.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the new mode is on disk before the toast
                // appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setPlaylistMode, but the service is updated through its own setRepeatMode, and the name
     * is stored under "REPEAT_MODE", which the manager receiver reads when a playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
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

    /**
     * False for a missing service or an empty path; otherwise it checks whether the cache
     * service's path for the file name exists on disk.
     */
    boolean cachedFileExists(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Background pass that brings cache records into line with the files on disk and with what the
     * audio service is doing. The activity field must be set before execute. The Boolean result
     * tells onPostExecute whether the list needs redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Shoutcastradio_1607942833_fde8b5a95c activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            // References are copied once at the start, so later changes to the activity fields do
            // not affect this pass.
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (currentPlaylist != null && cacheService != null) {
                // Queued downloads are re-queued only while the network reports connected.
                boolean followOptions = NetworkState.isConnected();
                final AudioService service = activity.audioService;
                if (service != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared with
                    // each track instead of the service's item.
                    AudioItem currentItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isSameItem = track.matches(currentItem);
                            // A record marked cached whose file is gone is unmarked. A DOWNLOADED
                            // record is marked cached if its file exists and reset to NONE if not,
                            // and either way counts as a change.
                            if (cacheService.contains(uri)) {
                                CacheItem item = cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    boolean isCached = activity.cachedFileExists(cacheService, item.fileName);
                                    if (!isCached) {
                                        // file doesn't exist, so update cache accordingly
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Same file check as above, for a download that finished but
                                    // was not yet marked cached.
                                    boolean isCached = activity.cachedFileExists(cacheService, item.fileName);
                                    if (isCached) {
                                        // file exists, so update cache accordingly
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Only downloadable tracks that are not live streams are queued
                                // again.
                                if (followOptions && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.queueDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for anything other than the
                                    // service's current item on this playlist is left over from
                                    // earlier playback and is set to STOPPED.
                                    if (!isCurrentPlaylist || !isSameItem) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                            }
                            // The service's current item gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left
                            // unchanged.
                            if (isCurrentPlaylist && isSameItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (service.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // don't know what's playing, so just check files
                    int size = currentPlaylist.size();
                    // Without a service, only the cached-file and DOWNLOADED checks run; play
                    // states are not touched.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem entry = cacheService.getCacheItem(uri);
                                if (entry.cached) {
                                    boolean isCached = activity.cachedFileExists(cacheService, entry.fileName);
                                    if (!isCached) {
                                        // file doesn't exist, so update cache accordingly
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = activity.cachedFileExists(cacheService, entry.fileName);
                                    if (isCached) {
                                        // file exists, so update cache accordingly
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread. The adapter is refreshed only if the pass changed something
            // and was not cancelled by onStop.
            boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read each time the screen starts, so a change made
        // elsewhere is picked up.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // onStop sets seekBar to null, so it is looked up again here.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // The bind uses the START action with player type 3; bindRequested blocks a second bind
        // while the first has not connected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so it is true as soon as the bind is
            // accepted, before onServiceConnected runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, which onStop restores, so no
        // receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the time text and buttons in line with the service if it is already connected.
        updateProgress();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && (!Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        // The cache pass is cancelled first, because it reads audioCacheService, which is cleared
        // just below.
        if (playlistUpdateTask != null) {
            playlistUpdateTask.cancel(true);
            playlistUpdateTask = null;
        }
        // After the unbind, audioCacheService is set to null so nothing calls into a service this
        // screen no longer holds.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // Unbinds even if the connection never arrived, since a bind request alone still has to be
        // matched by an unbind.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the one-second time updater; View.removeCallbacks removes it from the main thread
        // queue.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        // These views are dropped so onStart and updateProgress look them up again; a null
        // trackTitleView also makes updateProgress refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The keys written here must match the ones onCreate reads, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is stored only while the info dialog is showing and its
        // view exists; otherwise the last saved offset in the field is written.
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
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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

            // EXPANDED asks for a fresh expansion, and SAVED reloads the file with a one-day
            // maximum age of 86,400,000 ms. Other statuses do nothing here.
            PlaylistStatus status = Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestSettingsPermission. If write-settings access is
        // now granted and a request is waiting, the storage permission step continues; otherwise
        // the waiting request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved whenever the screen leaves the foreground, so restoreScroll
        // can return to it.
        saveScroll();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this pause is part of a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The info lookup is cancelled and its item dropped before the base teardown, and
        // audioService is cleared so no callback reaches a destroyed screen through it.
        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later calls only swap in the current playlist, so the
        // RecyclerView keeps the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1607942833_fde8b5a95c));
        } else {
            PlaylistAdapter adaptor = (PlaylistAdapter) recyclerView.getAdapter();
            if (adaptor != null) {
                adaptor.setPlaylist(playlist);
            }
        }
        // Scrolling is restored after the data is set, so the saved row index refers to the new
        // contents.
        restoreScroll();
        // Pending auto-play waits until both the playlist and the service exist;
        // onServiceConnected covers the other order.
        if (playlist != null && audioService != null) {
            boolean isSameThing = false;
            // Pending auto-play runs only when the service is stopped, or is paused on another
            // playlist. The flags are cleared either way.
            if (autoPlayIndex >= 0) {
                Playlist p = audioService.getPlaylist();
                isSameThing = playlist.isSamePlaylist(p);
                if (audioService.isStopped() || (audioService.isPaused() && !isSameThing)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;

                autoPlay = false;
            } else if (autoPlay) {
                Playlist p = audioService.getPlaylist();
                isSameThing = playlist.isSamePlaylist(p);
                if (audioService.isStopped() || (audioService.isPaused() && !isSameThing)) {
                    playTrack(0);
                }

                autoPlay = false;
            }
        }
    }

    /**
     * Hands a newly arrived playlist to the service while keeping its place. If the service's
     * playlist neither matches the old one nor is the same list as the new one, the service is
     * left untouched.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist still matches the old one, no index work is done;
                // only the playback state is copied before the handover.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it points at the item the
                    // service is actually playing. Otherwise the item is looked up in the new
                    // playlist, first by equality and then by URI. For example, index -1 with the
                    // item at position 5 of the new list gives 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // A null current item gives -1, which isValidIndex rejects, so the new
                            // playlist keeps its own index.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so saveScroll and the row
                // states agree with the real player.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, so the new one is always handed over
            // in that case.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's results for this screen's playlist file: loaded, not loaded, expanded,
     * saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastText = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastText)) {
                // Worked out before the playlist field is replaced, because the comparison must be
                // made against the list shown before this broadcast; a service with no playlist
                // counts as playing ours.
                boolean playingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist gets the saved repeat mode, else OFF. Shuffle comes from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        Shoutcastradio_1607942833_fde8b5a95c.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1607942833_fde8b5a95c.this.getPlaylistMode();

                // The manager hands the result over through getCurrentPlaylist; a null there
                // leaves the screen unchanged.
                Playlist p = Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the list is redrawn, so rows show the
                    // carried-over current index.
                    syncPlaylistWithService(playlist);
                    refreshList();

                    // A loaded playlist is saved back at once; an expanded one is not, because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgress();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastText)) {
                // A failed load falls back to expanding the playlist from the array resources.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastText)) {
                boolean playingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        Shoutcastradio_1607942833_fde8b5a95c.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1607942833_fde8b5a95c.this.getPlaylistMode();
                Playlist p = Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not an expanded playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastText)) {
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.broadcast.ERROR".equals(broadcastText)) {
                // The STATUS extra must be a PlaylistStatus name, or valueOf throws; only
                // ERROR_EXPANDING has an effect here, stopping the refresh animation.
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored while the service is on some other playlist, so one screen's
            // controls never show another playlist's progress.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; a missing extra makes valueOf
                // throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the progress is zeroed, the buttons go back to play, and a title
                    // other than the no_track string is blanked.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // Example: with statusText "Song A" the title becomes empty, while a title
                        // showing the no_track string stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateProgress();

                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the per-row play state follows
                // the service.
                RecyclerView.Adapter adaptor = recyclerView.getAdapter();
                if (adaptor != null) {
                    adaptor.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent; the time text is updated
                    // even when no seek bar exists.
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. Non-empty text received while the
                // service is stopped is blanked, unless the title currently shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.class);
        // A placeholder playlist with this screen's name and settings is given to the manager
        // before its service starts, and the arrays it expands from go in the intent extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1607942833_fde8b5a95c/radio_playlist_60";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1607942833_fde8b5a95c_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1607942833_fde8b5a95c_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1607942833_fde8b5a95c_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1607942833_fde8b5a95c_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607942833_fde8b5a95c_playlist.json");
        // Asks the manager to save the result after expanding, which is why the EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the answer comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.action.LOAD", null,
                this, Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607942833_fde8b5a95c_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a phone exists when the type is a ringtone. Only then does
     * SetRingtoneService start; every failure shows a toast.
     */
    private void setItemAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused with a message naming the sound type, through
                    // getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        // disallow setting ringtone from live stream
                        String buffer = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, buffer, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The phone check applies only to ringtones; notification and alarm sounds are
                    // allowed on devices without telephony.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        // disallow setting ringtone with no phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // start set ringtone service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String buffer = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, buffer, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request code and track index, then either asks for storage permission or
     * proceeds at once if it is already granted. The permission result returns to
     * onRequestPermissionsResult under the same code.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = index;
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        // When the system says a rationale is due, the confirm dialog explains first and asks only
        // after OK; otherwise the request goes straight out.
        if (!granted) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user and request the permission again if accepted
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1607942833_fde8b5a95c.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 choose ringtone, notification and alarm. For example, code 2 with
            // index 7 sets track 7 as the notification sound. Any other code does nothing.
            switch (requestCode) {
                case 1:
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The waiting request is cleared after being acted on, so it cannot be replayed.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Before Android M there is no separate write-settings permission, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            available = true;
        } else {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
            }
        }

        return available;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist; only the file name is sent in
     * the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607942833_fde8b5a95c.PlaylistManager.action.SAVE", null,
                this, Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607942833_fde8b5a95c_playlist.json");
        Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes, separate from the
     * per-activity file that saveScroll uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with -1 for an empty or partly visible list saved as 0,
     * plus the playlist's playback state name and current index.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    /**
     * Returns to the row saveScroll stored, or row 0 if none was stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; most UI
     * updates check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise the request is kept in
     * progressActionPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    /**
     * Always clears the pending flag, so an animation requested before the menu existed will not
     * start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    private void startBlinking() {
        if (textBlinker != null) {
            textBlinker.start();
        }
    }

    /**
     * Stops the blinker only when the time view exists, and leaves the time visible rather than
     * stuck in the hidden phase.
     */
    private void stopBlinking() {
        if (textBlinker != null && currentTimeView != null) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again here because onStop sets it to null.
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

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Does nothing unless the service is on this playlist. Otherwise it shows the position, or
     * "0:00" when there is no track or no position, and sets the buttons.
     */
    private void updateProgress() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is refreshed only after trackTitleView was reset by playTrack or
                // onStop, so routine progress calls do not overwrite broadcast titles.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int msec = audioService.getPosition();
                if (msec != -1) {
                    String text = TimeFormatter.format(msec);
                    setCurrentTime(text);
                } else {
                    setCurrentTime("0:00");
                }

                // The old callback is removed before posting, so at most one time updater is
                // queued.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Pause shows and play hides only when the service is playing this screen's playlist; every
     * other case shows play.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play always hands this screen's playlist to the service first, so the
                        // service plays this list even if it held another one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        // Index 0 is sent when there is no playlist; otherwise the playlist's own
                        // current index is sent.
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607942833_fde8b5a95c");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the playlist's own index moves and the rows are redrawn.
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent betweenIntent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(betweenIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent betweenIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(betweenIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved mode,
                    // and a toast confirms the new state.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist or mode counts as OFF.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Negative positions are ignored; any other tap plays that row and logs a Play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607942833_fde8b5a95c");
        }
    }

    /**
     * Sets the playlist's current index, then starts playback through the service. Nothing is sent
     * if the adapter has no item at that position or the service is not bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adaptor = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so the position must be valid for the adapter's data.
        AudioItem item = adaptor != null ? (AudioItem)adaptor.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the view makes the following updateProgress refresh the title for the
                // new track.
                trackTitleView = null;
                // If the connection was lost, the play intent is also used to bind again;
                // otherwise the display updates at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateProgress();
                }
            }
        }
    }

    /**
     * The item id of each entry is the row index, and the group id names the action;
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group 6 opens the track info dialog and appears only when the row has an
                    // item.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone, matching the check in setItemAsSound.
                if (canSetRingtone && isPhoneAvailable()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Codes 1 to 3 are the ones setSoundWithPermission sends; an empty result array means the
     * request was cancelled and nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared for every code, so a refused or unrelated result leaves no stale ringtone
        // request behind.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Dispatches on group id with the row index as item id; groups this screen handles return
     * true, and the rest go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        // An id of -1 carries no row, so the base class handles it.
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 need write-settings access first, then storage permission, before
                // setItemAsSound runs.
                case 1: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String currentInfo = buildListeningText(track);
                                if (currentInfo.length() == 0) {
                                    currentInfo = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, currentInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
                // lookup for it.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Queues a download for downloadable, non-live tracks, through the bound cache
                // service when there is one and otherwise through a DOWNLOAD intent with auto-play
                // off.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            Intent intent = null;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                            } else {
                                audioCacheService.queueDownload(track.uri);
                            }
                            if (intent != null) {
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Downloads the track and plays it when done. The play intent carries the index,
                // playlist id, manager prefix, title, and a pending intent that reloads the
                // playlist if the service starts without one.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the system keeps the load intent and the
                            // play intent apart.
                            int requestCode = RequestCodes.next();

                            String title = track.title;

                            // create intent to play this track
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                            }
                            // set the intent for when the playlist loads after service start
                            Intent loadIntent = Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.createLoadIntent(this,
                                    "Shoutcastradio_1607942833_fde8b5a95c_playlist.json");
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            // start service
                            if (playIntent != null) {
                                // The bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent with auto-play on and the same play intent is sent to
                                // start it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, playIntent);
                                } else {
                                    Intent startIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                                    startIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(startIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607942833_fde8b5a95c");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Cancels a download only through a bound cache service.
                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, through the bound cache service or a DELETE intent when
                // it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            Intent intent = null;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(track.uri);
                            }
                        }
                    }
                    break;
                }
                // Both groups play the row exactly like a list tap, including the analytics event.
                case 14:
                case 15: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607942833_fde8b5a95c");
                    break;
                }
                // Pause and stop apply only when the row is the current item of the playlist the
                // service is playing.
                case 16: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Resets the saved progress of the row's URI to 0. If the row is playing, playback
                // is also stopped; rows are redrawn only when something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Groups this screen does not handle are passed on, so they do not reach the
                // return true below.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen,
     * whose result comes back to onActivityResult with code 50.
     */
    private void requestSettingsPermission(int contextCode, int index) {
        permissionRequestCode = contextCode;
        pendingRingtoneType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly.
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the share text. Example: title "Song", album "A", no artist, year "1999" gives "Song
     * (A, 1999)", and a remote track appends " " plus its URI. With no title, only the URI is
     * used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                // Another case: no album, artist "B" and year "2001" give "Song (B, 2001)"; with
                // none of the three, the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URI is appended only to titled remote tracks; untitled tracks use the URI
                // alone in the branch below.
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                // no title - fall back to the track's location
                if (track.uri != null && track.uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        // An empty result stays empty, so callers can detect it and fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Completes a track-info lookup. The task and pending item are cleared first so a state save
     * does not restart the lookup. The dialog swap is posted to the handler created with the
     * activity: progress dialog 3 is removed before info dialog 2 is shown, with its scroll reset
     * to the top.
     */
    // The steps of showing a file's tags that Shoutcastradio_1607942833_fde8b5a95c_TrackInfoCallback and Shoutcastradio_1607942833_fde8b5a95c_ShowTrackInfoTask call.
    static void resetTrackInfo(Shoutcastradio_1607942833_fde8b5a95c activity) {
        // Clears only the task reference; the two helpers below reset the pending item and the
        // scroll offset.
        activity.trackTask = null;
    }

    static void refreshTrackInfoDialog(Shoutcastradio_1607942833_fde8b5a95c activity) {
        activity.pendingItem = null;
    }

    static void bindTrackInfoFields(Shoutcastradio_1607942833_fde8b5a95c activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * item must not be null, because the posted runnable reads item.uri.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackTask = null;
        pendingItem = null;
        if (handler != null) {
            // Dialog 3 is removed rather than dismissed, so it is rebuilt fresh the next time an
            // info lookup starts.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the track and optional stream info. Artist, album and year are
     * set empty, so onPrepareDialog hides those sections for radio tracks.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String stationInfo;
        // info is compared by reference with StreamInfo.empty(); any other object supplies stream
        // details.
        if (info != null && info != StreamInfo.empty()) {
            String delimit = System.getProperty("line.separator");
            // Example: track title "Jazz FM" and song "Tune" give "Jazz FM", two platform line
            // separators, then "Tune"; an empty song title leaves "Jazz FM".
            trackTitle = info.getSongTitle().length() > 0 ? item.title + delimit + delimit + info.getSongTitle()
                    : item.title;

            // A nonzero status reads as online. The five lines give status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, in that order.
            stationInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + delimit
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + delimit
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + delimit
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + delimit
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            stationInfo = "";
        }

        trackShoutcast = stationInfo;

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Builds the track info dialog (2) and the progress dialog (3); content is filled in
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next info
                // request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackTask != null) {
                            trackTask.cancel(true);
                            trackTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown with its heading and divider only when its text is non-empty,
            // and hidden completely otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string.
                    String buffer = trackTitle;
                    if (buffer != null && buffer.length() > 0) {
                        textView.setText(buffer);
                    } else {
                        buffer = getString(R.string.track_has_no_title);
                        textView.setText(buffer);
                    }
                }

                View labelText;
                View lineView;

                labelText = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (labelText != null) {
                        labelText.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelText = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (labelText != null) {
                        labelText.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelText = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (labelText != null) {
                        labelText.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelText = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (labelText != null) {
                        labelText.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelText = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (labelText != null) {
                        labelText.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a new dialog or the restored offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the lookup, so a recreated activity with a
            // restored pendingItem starts it again.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose URI equals lastBadHtml, or a null URI, goes straight to
                // empty stream info; otherwise StreamInfoTask fetches the stream status.
                if (item.type.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        // status page already failed for this stream
                        showTrackInfo(item, StreamInfo.empty());
                    } else {
                        // stream info requires asynchronous check
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1607942833_fde8b5a95c_DownloadListener(this, item));
                        trackTask = task;
                        task.execute(item.uri);
                    }
                } else {
                    pendingItem = item;
                    // File tracks share one callback. Assets are read through an asset file
                    // descriptor, and other tracks through RemoteTrackInfoTask with their URI.
                    TrackInfoCallback completed = new Shoutcastradio_1607942833_fde8b5a95c_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(completed);
                        trackTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // The playlist folder is prefixed when non-empty; for example, folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and
                            // generic track info is shown through the handler.
                            e.printStackTrace();
                            trackTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // show generic track info
                                handler.post(new Shoutcastradio_1607942833_fde8b5a95c_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(completed);
                        trackTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after a restore, the progress dialog is
                // removed with a toast through a post rather than from inside prepare.
                if (handler != null) {
                    handler.post(new Shoutcastradio_1607942833_fde8b5a95c_ErrorToast(this));
                }
            }
        }
    }

    /**
     * False for null, and for the URI stored in lastBadHtml.
     */
    private boolean isNewHtml(String buffer) {
        return buffer != null && !buffer.equals(lastBadHtml);
    }

    /**
     * Stores the text in statusText before showing it, so it is saved even when the title view is
     * missing.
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
}
