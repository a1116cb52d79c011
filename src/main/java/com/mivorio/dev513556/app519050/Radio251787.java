/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, with inline play, pause and stop buttons, a track title and an elapsed-time text.
 * On create, the playlist is either built at once from resource arrays or, when its tracks are
 * expandable, requested from the Radio251787_PlaylistManager service. That service loads a saved
 * JSON file or expands the tracks, and its results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * local receivers; onStop saves the playlist and undoes each binding and registration.
 * AudioServiceReceiver updates the title, buttons, time text and blinking only while the service
 * is playing this activity's playlist. Context-menu actions set a track as a ringtone,
 * notification or alarm sound after permission checks, share text, manage cached downloads, or
 * open a track-info dialog that background tasks fill.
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
 * Serves as the click listener for the inline control buttons, and as the item-click and
 * context-menu listener that refreshTrackList passes to PlaylistAdapter, so row taps and row menus
 * come back to onItemClick, onCreateContextMenu and onContextItemSelected.
 */
public class Radio251787 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun=true;

    // Services
    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection and set to null in onStop. Several context-menu
     * actions use it directly when it is bound, and otherwise start AudioCacheService with an
     * intent that carries the same request.
     */
    private AudioCacheService audioCacheService;

    // Receivers
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set to null in onStop, so a non-null field means the receiver is currently
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate. Every receiver here is registered through it, so it only sees
     * broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Its onReceive calls isCacheEnabled, which returns a fixed false and changes no field.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * On connect, the cache service is told to switchCache to "audio_cache.dat" and then to
     * mergeCache "Radio251787_cache.dat". Only after both calls does a CacheSyncTask start, so the
     * task reads the cache service in its state after those two calls.
     */
    private ServiceConnection	cacheConnection=new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is a ServiceBinder; any other binder type would throw
            // ClassCastException here.
            audioCacheService=(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound=true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio251787_cache.dat");
            isCacheEnabled();
            // The task's activity field must be set before execute, because doInBackground reads
            // the playlist and both services through it.
            cacheSyncTask=new CacheSyncTask();
            cacheSyncTask.activity=Radio251787.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again, and stops onStop from
            // unbinding a connection the system already dropped.
            cacheBound=false;
            pendingTask=null;
            isCacheEnabled();
        }
    };

    /**
     * Set from bindService's return value in onStart and again in onServiceConnected. onStop
     * unbinds only while it is true, and clears it afterwards.
     */
    private boolean	cacheBound;
    private CacheSyncTask	cacheSyncTask;
    private TrackInfoHolder pendingTask;

    // Menus
    private MenuItem refreshMenuItem;

    // UI
    protected RecyclerView recyclerView;
    /**
     * Shared by restoreListPosition and saveListPosition, which read and write the scroll position
     * as a row index.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up in onStart and resetProgress, and set to null in onStop. Every user checks for
     * null and falls back to updating only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The inflated body of dialog 2. It is kept so that onPrepareDialog can fill its text views
     * and onSaveInstanceState can read its scroll offset.
     */
    private View	trackInfoView;

    // Flags
    private boolean alarmAllowed=false;
    /**
     * Set to false in onCreate, and read by playerConnection and refreshTrackList. When true,
     * track 0 is played once both the service and the playlist exist, and the flag is then cleared
     * so this happens at most once.
     */
    private boolean autoPlayFirst;
    /**
     * Flipped on every blinker tick. Starting from false, the first tick hides the time text, the
     * second shows it, and so on.
     */
    private boolean blinkVisible=false;
    private boolean notificationAllowed=false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
     * expandable and is saved across rotation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Records a refresh animation that was requested while no menu item existed yet.
     * onCreateOptionsMenu replays it once the item is found, and it is saved in the instance
     * state.
     */
    private boolean refreshProgressActive;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private boolean ringtoneAllowed=false;
    /**
     * True from the bindService call in onStart or playTrack until onStop. It keeps onStart from
     * binding a second time while a connection is still pending, and onStop unbinds when either
     * this flag or serviceBound is set.
     */
    private boolean serviceBinding=false;
    private boolean serviceBound=false;
    private boolean shareAllowed=true;
    private boolean shareMenuEnabled=true;

    // Handler
    private final Handler handler=new Handler();

    // State
    int stationIndex=-1;
    /**
     * The sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm. -1 means none.
     * It is always set and cleared together with pendingItemPosition, which holds the list row.
     */
    private int	pendingRequestType=-1;
    private int	pendingItemPosition=-1;
    /**
     * Read from the "AutoPlayTrack" extra on a fresh start only. It is played once the service is
     * connected or the list is refreshed, then reset to -1 so it never plays twice.
     */
    private int autoPlayTrack=-1;
    /**
     * Taken from the default display in onCreate, and left at -1 when no display is returned.
     */
    private int displayRotation=-1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playbackMode=PlayerType.STREAM;
    /**
     * The activity's playlist. Load and expand broadcasts replace it with the manager's playlist,
     * and playerConnection swaps in the service's own instance when isSamePlaylist matches, so
     * both then share one current index.
     */
    private Playlist playlist;
    /**
     * The item whose information dialog 3 is fetching. It is saved in the instance state, and a
     * restored non-null value makes onCreate treat the detail as showing.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * the listeners set it to null when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Overwritten by applyToolbarColors, which onCreate calls at its end.
     */
    private int toolbarColor=-536870913;
    /**
     * Stored by onToolbarSwatchReady when a swatch other than -1 arrives, and used as the
     * background of the music controls.
     */
    private int toolbarSwatchColor;
    private int toolbarAccentColor=-536870913;

    /**
     * One Toast reused by showToast, so repeated mode changes update a single toast instead of
     * making a new one each time.
     */
    private Toast toast=null;

    /**
     * The trackInfo* fields hold the text that dialog 2 shows. onSaveInstanceState writes them and
     * onCreate reads them back, so the dialog can be rebuilt with the same content after a
     * rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be open. The dialog's OK and cancel listeners clear it, and
     * the info results set it just before showDialog(2).
     */
    boolean showingTrackInfo;
    /**
     * Holds the stream uri, passed in as html, whose stream info last failed with code -3 or -1.
     * isNewHtml compares against it so that stream is not fetched again. It is volatile so that a
     * write made on another thread is seen by the reader.
     */
    volatile String lastBadHtml;

    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, and it is
     * saved and restored with the instance state.
     */
    private String	statusText;

    /**
     * The request code used when the system write-settings screen is opened; onActivityResult
     * matches on it.
     */
    static final int WRITE_SETTINGS_REQUEST_CODE=50;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker=new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251787_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The possible parent activities come from a resource string array rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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

    /**
     * A swatch of -1 means none is available, and the controls' background is then left as it is.
     * The accent is always passed on, and applyToolbarColors treats -1 as a request to take the
     * color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        // Tint the music controls with the toolbar swatch.
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            // In onCreate the stub's inflated id was set to View.NO_ID, so the inflated root keeps
            // whatever id its own layout gives it. This lookup finds a view only when that id is
            // music_controls, and the null check covers the other case.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(accent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores track-info and refresh state after a rotation, and
     * then chooses how the playlist is obtained. The playlist is built at once for plain tracks,
     * loaded or expanded through the manager service for expandable ones, or left to a broadcast
     * when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when the info dialog was showing or a fetch was still in progress before the
        // restart. It forces the saved playlist to be reloaded with a maximum age of 0.
        boolean	showingDetail;
        super.onCreate(savedInstanceState);

        broadcastManager=LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio251787_activity_title);

        // Buttons for inline controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout. If inflation returns nothing, the
        // stub is hidden so that no empty space is left behind.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is taken from the layout only if its field is still unset, and onClick later
        // tells the buttons apart by their view id.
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

        // The seek listener is attached through a local lookup; the seekBar field itself is filled
        // in onStart.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // The layout must contain R.id.recycler, because the next lines use the view without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A non-null bundle means the activity is being recreated, for example after a rotation,
        // and the keys read here are the ones onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingDetail=savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo=showingDetail;
            // The key "LastBad7Html" has to stay identical to the key onSaveInstanceState uses.
            lastBadHtml=savedInstanceState.getString("LastBad7Html");
            gettingTrackItem=(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An item still waiting for its info counts as a showing detail, so the playlist
            // reload below ignores any cached age.
            if (gettingTrackItem != null) {
                showingDetail=true;
            }
            trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear=savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText=savedInstanceState.getString("StatusText");
            // The restored title is put back on screen straight away, because no playback
            // broadcast will repeat it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive=savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingDetail=false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack=intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst=false;
        // When the manager is idle, an expandable playlist is requested from it and a plain one is
        // built here. When the manager is already loading or expanding, its result will arrive as
        // a broadcast, so only the flags are set.
        if (!Radio251787_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable=Playlist.isExpandable(this, R.array.Radio251787_track_types,
                    R.array.Radio251787_track_files);
            if (playlistExpandable) {
                needRefreshAction=true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is the maximum age passed with the
                // load request. When track info was showing or being fetched, 0 is passed instead.
                long	maxAgeMillis=24 * 60 * 60 * 1000;
                if (showingTrackInfo || showingDetail) {
                    maxAgeMillis=0;
                }
                loadPlaylistFile(maxAgeMillis);
            }
            else {
                // The name, source, modes and owner set here match the ones expandPlaylist uses,
                // so both paths describe the playlist in the same way.
                Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
                builder.name="Radio251787/radio_playlist_98";
                // addTracks reads the file, title, description and type arrays of this station and
                // returns the builder that the next lines keep configuring.
                builder=builder.addTracks(this,
                        R.array.Radio251787_track_files,
                        R.array.Radio251787_track_titles,
                        R.array.Radio251787_track_descriptions,
                        R.array.Radio251787_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Creates the adapter on first use and handles any pending auto-play.
                refreshTrackList();
            }
        }
        else {
            // The expandable flag is worked out again only on a fresh start; after a rotation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable=Playlist.isExpandable(this, R.array.Radio251787_track_types,
                        R.array.Radio251787_track_files);
                needRefreshAction=playlistExpandable;
            }
            // If an expansion is running, the refresh animation is started, or recorded for later
            // when the menu does not exist yet.
            if (Radio251787_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout	adBar=(LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adBar);

        // The rotation is read from the default display of the window service.
        Display	display=((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation=display.getRotation();
        }

        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout	adBar=(LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adBar);
    }

    /**
     * BlinkTimer decides how often this runs. Each tick flips the visibility of the time text, so
     * a paused track's time blinks.
     */
    private BlinkTimer blinker=new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Turns a RingtoneManager type into the display name used in error toasts. Any value other
     * than the ringtone, notification or alarm type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId=R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId=R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId=R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * With a menu item present, its action view is expanded and the pending flag is cleared.
     * Before the menu exists, only refreshProgressActive is set, and onCreateOptionsMenu starts
     * the animation later.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive=false;
        }
        else {
            refreshProgressActive=true;
        }
    }

    /**
     * The flag is cleared even when no menu item exists, so a stopped refresh is not replayed when
     * the menu is created later.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive=false;
    }

    /**
     * On connect, the now-playing state is refreshed, and then the activity and the service agree
     * on one playlist. An empty or missing service playlist is replaced by this one, a matching
     * one is adopted in place of the local copy, and a different non-empty one is left untouched.
     * Auto-play runs last.
     */
    private ServiceConnection playerConnection=new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference may come back null, so the code that needs it below checks
            // audioService again.
            audioService=(AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound=true;
            isSeekBarHidden();
            updateNowPlaying();
            // A track of this playlist that was paused while the activity was away resumes
            // blinking as soon as the connection is made.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist cachedPlaylist=audioService.getPlaylist();
                // Three cases: the service holds the same playlist, so its instance is adopted;
                // the service holds nothing, so ours is handed over; the service holds another
                // non-empty playlist, so nothing is changed.
                if (cachedPlaylist != null && cachedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(cachedPlaylist)) {
                        // Adopting the service's instance means that later index changes made by
                        // the service are seen directly by the adapter.
                        playlist=cachedPlaylist;
                        audioService.playerType=3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(cachedPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType=3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // A requested track wins over autoPlayFirst, and the early return keeps track 0
                // from starting as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack=-1;
                    autoPlayFirst=false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst=false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound=false;
        }
    };

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // PlaybackState.valueOf throws when the state extra is missing or names no constant,
            // so the sender has to use the enum names.
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String	state=intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While a track prepares, the title comes from the service, the pause button
                    // is shown, blinking stops, and the progress is reset to 0 and "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it is already the no-track text, so
                        // that text stays visible.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Refreshes the title and time, starts the progress updater and shows the
                    // pause button.
                    case Playing:
                        isSeekable();
                        isSeekBarHidden();
                        updateNowPlaying();
                        updateControlButtons(true);
                        stopBlinking();
                        break;

                    // Shows the play button and starts the blinking of the time text.
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The whole list is redrawn after each state change so that each row can show the
                // current track's new state.
                RecyclerView.Adapter	adapter=recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, 0 when it is missing, drives both the seek bar progress and
                // the time text, which TimeFormatter formats. Without a seek bar only the text is
                // updated.
                if (seekBar != null) {
                    int	position=intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    isSeekBarHidden();
                    int	position=intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no-track string. A non-empty text is replaced
                // by "" while the service is stopped and the title shows something other than
                // no-track.
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String	errorMessage=intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the manager service's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String	action=intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. False when no service is bound; true
                // when the service has no playlist or has the same playlist as the current one;
                // false when it has a different one.
                boolean	matchesCurrent=!(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored REPEAT_MODE name, OFF by default, is put back on the new playlist.
                // valueOf throws if the stored text names no constant.
                Playlist.RepeatMode	repeatMode=Playlist.RepeatMode.valueOf(
                        getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode	shuffleMode=getPlaylistMode();
                // The playlist is passed between services through a static holder. Null means
                // there is nothing to apply, and the current playlist stays.
                Playlist loadedPlaylist=Radio251787_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist=loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service is synced first, the list redraws from the
                    // new playlist next, and only then is the playlist saved back to the JSON
                    // file.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistFile();
                    // Only a service that was idle or already on this playlist gets the new
                    // instance; a service playing another playlist keeps it.
                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType=3;
                    }
                    isSeekable();
                    isSeekBarHidden();
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean	matchesCurrent=!(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode	repeatMode=Playlist.RepeatMode.valueOf(
                        getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode	shuffleMode=getPlaylistMode();
                Playlist loadedPlaylist=Radio251787_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist=loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType=3;
                    }
                    isCacheEnabled();
                }

                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.ERROR".equals(action)) {
                String	status=intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws if the status text names no constant.
                    PlaylistStatus	playlistStatus=PlaylistStatus.valueOf(status);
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

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String	action=intent.getAction();
            if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs when the user returns from the write-settings screen. The pending sound action is
     * resumed only if the permission is now held and both pending values are set; otherwise both
     * are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemPosition != -1) {
                    setSoundWithPermission(pendingRequestType, pendingItemPosition);
                }
            }
            else {
                pendingRequestType=-1;
                pendingItemPosition=-1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and asks it to play the current index. Pause and
     * stop only need a bound service. Previous and next go through the service when it is playing
     * this playlist, and otherwise move the playlist's own index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent.
                int	trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio251787");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When another playlist is playing, these buttons only move this playlist's selection
            // and never touch the playback in progress.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter	adapter=recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter	adapter=recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and a missing
            // playlist or mode counts as OFF. For example, from ONE_TRACK the next tap selects
            // ALL_TRACKS and shows the repeating-all toast.
            Playlist.RepeatMode repeatMode=playlist != null && playlist.repeatMode != null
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each menu item's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. With the flags' initial values, share is the only
     * sound-or-share item offered, and the ringtone item also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is offered only for a row that has an item; it opens the track-info
                // flow.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list row and the group id selects the action. An id of -1, or an unknown
     * group, is passed to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index=item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int	groupId=item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Below API 23, canWriteSettings returns true and the storage-permission path
                    // runs at once; from API 23 the user may first be sent to the system settings
                    // screen.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // The text comes from buildNowPlayingText and falls back to "listening to" with
                // the station name when the item yields nothing.
                if (shareAllowed) {
                    Intent intent=null;
                    if (playlist != null) {
                        AudioItem	toShare=playlist.getItem(index);
                        if (toShare != null) {
                            String	audioInfo=buildNowPlayingText(toShare);
                            if (audioInfo.length() == 0) {
                                audioInfo = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            intent=new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, audioInfo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The item is stored and the progress dialog opened; onPrepareDialog for id 3 then
            // starts the actual fetch.
            case 6:		// TrackInfo
                if (playlist != null) {
                    AudioItem	selectedItem=playlist.getItem(index);
                    if (selectedItem != null) {
                        gettingTrackItem=selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Only downloadable, non-live items qualify. A play intent with the index, player
            // type, playlist id, manager prefix, title and a pending intent that reloads the
            // playlist from JSON is wrapped as a PendingIntent and given to the cache download as
            // its autoplay intent.
            case 11: {       // Download and play
                if (playlist != null) {
                    AudioItem	alternate=playlist.getItem(index);
                    if (alternate != null && alternate.isDownloadable() && !alternate.type.isLiveStream()) {
                        // Every PendingIntent gets a fresh RequestCodes.next() code, because with
                        // flags 0 a matching intent under the same code would return an earlier
                        // PendingIntent.
                        int requestCode=RequestCodes.next();
                        Playlist	contextPlaylist=playlist;
                        String		trackTitle=alternate.title;
                        Intent intent=new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (contextPlaylist != null) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", contextPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio251787_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", trackTitle);
                        }
                        Intent playlistIntent=Radio251787_PlaylistManager.createLoadIntent(this, "Radio251787_playlist.json");
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent	pendingIntent=PendingIntent.getService(this, requestCode,
                                intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent starts the service with the uri, autoplay true and
                            // the same pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(alternate.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent=new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", alternate.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio251787");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a plain download without autoplay, either directly on the bound service or by
            // starting it with autoplay false.
            case 12:        // Download
                if (playlist != null) {
                    AudioItem	alternate=playlist.getItem(index);
                    if (alternate != null && alternate.isDownloadable() && !alternate.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent=new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", alternate.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.queueDownload(alternate.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; when it is not bound, nothing happens.
            case 13:        // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem	alternate=playlist.getItem(index);
                    if (alternate != null) {
                        audioCacheService.cancelDownload(alternate.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row's track.
            case 14:        // Play track
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio251787");
                break;
            // Pauses only when the service holds this playlist and the row is its current track,
            // so a menu on another row does nothing.
            case 16:        // Pause Playlist
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType=3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:        // Stop Playlist
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType=3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the cached progress of the row's uri to 0. If the row is the current track of
            // this playlist on the service, playback is stopped first, and the list is redrawn
            // only when an action was taken.
            case 18: {      // Remove from downloads.
                boolean actionTaken=false;
                if (audioService != null && playlist != null) {
                    Playlist cachedPlaylist = audioService.getPlaylist();
                    boolean actionOnPlaylist = playlist.isSamePlaylist(cachedPlaylist);
                    if (actionOnPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        actionTaken = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        actionTaken = true;
                    }
                    if (actionTaken) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's file through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19:        // Delete from storage
                if (playlist != null) {
                    AudioItem	alternate=playlist.getItem(index);
                    if (alternate != null) {
                        if (audioCacheService == null) {
                            Intent intent=new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", alternate.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.delete(alternate.uri);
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
     * These are managed dialogs: id 2 shows the track information and id 3 is the progress dialog
     * shown while it is fetched. Dialog 2 is built once and refilled by onPrepareDialog each time
     * it is shown, and dialog 3 is removed after each use.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog	dialog;
        switch (id) {
            case 2:
                trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog=new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {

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
            // Cancelling the progress dialog interrupts the running task, forgets the item and
            // removes the dialog, so the next request builds a fresh one.
            case 3:		{
                ProgressDialog	progressDialog=new ProgressDialog(this);
                dialog=progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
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

    /**
     * When enabled, the share item is always shown in the action bar with a share icon, and
     * otherwise it is removed. The refresh item is kept only for expandable playlists, and a
     * refresh requested earlier starts its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater	inflater=getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem=menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Refresh saves the list position before expanding, so the list can scroll back after the new
     * playlist arrives. The shuffle cases leave handled false, so the superclass is also called
     * for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean	handled=false;
        switch (item.getItemId()) {
            // Routine menus
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio251787");
                handled=true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled=true;
                break;
            // The shared text is built from the service's now-playing text plus the item's uri
            // when the item is remote, or from this playlist's current item, or from the station
            // name. For example, a remote track gives "listening to" with its text, a space, and
            // then the uri.
            case R.id.share: {
                String audioInfo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        audioInfo = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    // Only remote items add their uri; local items share the text alone.
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        String commentUri = currentAudioItem.uri;
                        if (audioInfo.length() > 0) {
                            audioInfo += " ";
                        }
                        audioInfo += commentUri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioInfo = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (audioInfo.length() == 0) {
                    audioInfo = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, audioInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled=true;
                break;

            // Playlist menus
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled=true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled=true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled=true;
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The playlist travels to the manager through the static setLoadedPlaylist holder, and the
     * SAVE intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent playlistIntent=new Intent("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.action.SAVE",
                null, this, Radio251787_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251787_playlist.json");
        Radio251787_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Saving the list position on every pause means restoreListPosition can always scroll back to
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance=false;
    }

    /**
     * For dialog 2, each of the artist, album, year, trackInfoShoutcast and description sections
     * shows its heading, divider and text only when its value is non-empty, and hides all three
     * otherwise. For dialog 3, this starts the fetch that will later show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView	titleView=(TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title falls back to the track-has-no-title string.
                    titleView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView=(ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that scrollTo runs after the new description has been laid
                            // out; this restores the scroll offset saved across a rotation.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks a fetcher. A non-live asset is read through AssetInfoTask from its file
            // descriptor, another non-live item through RemoteTrackInfoTask, and a live stream
            // through StreamInfoTask. A stream whose uri last failed is shown at once with empty
            // stream info.
            final AudioItem	trackItem=gettingTrackItem;
            if (trackItem != null) {
                String	tag=trackItem.uri;
                if (!trackItem.type.isLiveStream()) {
                    gettingTrackItem=trackItem;
                    final TrackInfoListener listener=new TrackInfoListener(trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask	assetTask=new AssetInfoTask(listener);
                        trackInfoTask=assetTask;
                        try {
                            String	fromUri=trackItem.uri;
                            // The asset path is the playlist folder, or DEFAULT_AUDIO_FOLDER
                            // without a playlist, then a slash and the uri. For example, folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
                            // gives "a.mp3".
                            String	assetName=playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (assetName != null && !"".equals(assetName)) {
                                assetName += "/" + fromUri;
                            }
                            else {
                                assetName = fromUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                // Posted so that removeDialog and showDialog run after
                                // onPrepareDialog has returned, not inside the showDialog call
                                // that is still preparing dialog 3.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = "";
                                        trackInfoDescription = getString(R.string.metadata_status_offline);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask	remoteTask=new RemoteTrackInfoTask(listener);
                        trackInfoTask=remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
                else {
                    // isNewHtml is false for a null uri or for the uri that last failed, and then
                    // no new fetch is made.
                    if (!isNewHtml(tag)) {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                    else {
                        gettingTrackItem=trackItem;
                        final StreamInfoListener listener=new StreamInfoListener(trackItem);
                        StreamInfoTask	streamTask=new StreamInfoTask(listener);
                        trackInfoTask=streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else {
                // With no item to fetch, the info dialog opens with the no-title text and every
                // other field empty.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            trackInfoTitle = getString(R.string.track_has_no_title);
                            trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    /**
     * Only expandable playlists react here. An EXPANDED status starts a new expansion, a SAVED
     * status reloads the file if it is older than a day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status=Radio251787_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist when it is older than a day.
                long	maxAge=24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAge);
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
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // flag again.
        retainingInstance=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields that onCreate reads back. The scroll offset is saved only while dialog 2
     * is showing, so otherwise its key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View	scrollView=trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY=scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save last track info obtained for restoration on rotation.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers on every start. Binding is asynchronous, so
     * the receivers are in place before the connections arrive, and updateNowPlaying does nothing
     * until playerConnection has set audioService.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode=PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second start does not bind again while
        // the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value is stored, so a failed bind leaves cacheBound false and
            // the next onStart tries again.
            cacheBound=bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (audioReceiver == null) {
            // The actions listed here must match the ones AudioServiceReceiver compares against.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter=new IntentFilter("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver=new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Undoes onStart in the same groups. The playlist is saved unless the manager is busy, the
     * sync task is cancelled, both services are unbound, the receivers are removed, blinking and
     * progress updates stop, and the cached view references are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is not saved while the manager is already saving or expanding.
        if (playlistExpandable && !Radio251787_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask=null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound=false;
            audioCacheService=null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound=false;
            serviceBinding=false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver=null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver=null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver=null;
        }
        stopBlinking();
        if (currentTimeView != null) {
            // Stops the progress updater chain that updateNowPlaying posted on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // A null trackTitleView makes the next updateNowPlaying write the service's title again,
        // because it writes the title only when this field is null.
        trackTitleView=null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }
        gettingTrackItem=null;

        audioService=null;
        super.onDestroy();
    }

    /**
     * The request code is the sound type that setSoundWithPermission used: 1 ringtone, 2
     * notification, 3 alarm. A grant runs the pending row with that type. The pending values are
     * cleared afterwards in every case, including a denial and an unknown code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setAsRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setAsRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setAsRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the share text for an item. The title gets the non-empty values of artist, album and
     * year in brackets, joined by ", ". For example, title "T", artist "A", empty album and year
     * "Y" give "T (A, Y)". A remote item adds a space and its uri, and the result is wrapped in
     * the listening-to string, or "" when nothing is left.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {
        String s = "";

        if (nowPlaying != null) {
            String title = nowPlaying.title;
            if (title != null && title.length() > 0) {
                String performers = nowPlaying.artist;
                String authors = nowPlaying.album;
                String songwriters = nowPlaying.year;
                boolean havePerformers = performers != null && performers.length() > 0;
                boolean haveAuthors = authors != null && authors.length() > 0;
                boolean haveSongwriters = songwriters != null && songwriters.length() > 0;
                if (havePerformers || haveAuthors || haveSongwriters) {
                    String contributors = title + " (";
                    if (havePerformers) {
                        contributors = contributors + performers;
                        if (haveAuthors) {
                            contributors = contributors + ", " + authors;
                        }
                        if (haveSongwriters) {
                            contributors = contributors + ", " + songwriters;
                        }
                    } else if (haveAuthors) {
                        contributors = contributors + authors;
                        if (haveSongwriters) {
                            contributors = contributors + ", " + songwriters;
                        }
                    } else if (haveSongwriters) {
                        contributors = contributors + songwriters;
                    }
                    title = contributors + ")";
                }
                if (nowPlaying.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + nowPlaying.uri;
                }
                else {
                    s = title;
                }
            }
            else {
                // With no title, the uri alone is used. A null item, or one with neither, yields an
                // empty string.
                String nowPlayingUri = nowPlaying.uri;
                if (nowPlayingUri != null && nowPlayingUri.length() > 0) {
                    s = nowPlaying.uri;
                }
            }
        }
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }


    /**
     * Records the pending type and row, then makes sure storage may be written. Without the
     * permission, a rationale dialog or a direct request is shown, and the answer comes back to
     * onRequestPermissionsResult. With it, the sound is set at once and the pending values are
     * cleared.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingRequestType=type;
        pendingItemPosition=position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type, so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Radio251787.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemPosition = -1;
        }
    }

    // -1 selects the color from the toolbar theme.
    private void applyToolbarColors(int accentColor) {
        // With -1 and a toolbar theme, the theme's text color becomes toolbarColor. With -1 and no
        // theme, toolbarColor keeps its earlier value. The accent is derived from the theme when
        // one exists, and equals toolbarColor otherwise.
        if (accentColor == -1) {
            int	resId=ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor=ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                toolbarColor = accentColor;
            }
        }
        else {
            toolbarColor = accentColor;
        }
        toolbarAccentColor = toolbarColor;
        int	resId=ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarColor);
        }

        // Play, pause and stop are tinted and the title and time texts are recolored with
        // toolbarColor; each view is optional.
        ImageView	iconView=(ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iconView=(ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView	textView=(TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView=(TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        iconView=(ImageView) findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 (M), WRITE_SETTINGS needs no runtime grant, so true is returned; from M on,
     * the system's canWrite answer is used.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Checks in this order: external storage is mounted, a playlist exists, the row index is
     * valid, the row has an item, the item is not a live stream, and a ringtone needs a phone.
     * Each failure shows a toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
     * device with no phone radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager	telManager=(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The pause button shows, and play hides, only when forceEnabled is true and the service is on
     * this playlist; in every other case play shows. For example, the Paused broadcast passes
     * false, so play reappears even though the same playlist is loaded.
     */
    private void updateControlButtons(boolean forceEnabled) {
        boolean	playingThisPlaylist=forceEnabled && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is on this playlist. The title is rewritten only when
     * trackTitleView is null, a position of -1 shows "0:00", and while playing the updater is
     * reposted one second later after earlier posts are removed, so only one update chain runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // AudioSeekListener gets the service only while it plays this playlist, and null
        // otherwise.
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    /**
     * Moves the seek bar and the time text to the service's position, with "0:00" for -1, and
     * reposts itself every 1000 ms while the service is playing. The chain ends on its own when
     * playback stops.
     */
    private Runnable progressUpdater=new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar, the time text is updated alone and the repost goes
                    // through the time view instead.
                    isSeekBarHidden();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The gate used throughout the activity: the service must be bound, this playlist must exist,
     * and isSamePlaylist must match the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored later.
     */
    private void setTrackTitle(String text) {
        statusText=text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The mode goes to this playlist, to the service's playlist (which may be the same object),
     * and to preferences under PLAYLIST_MODE, where getPlaylistMode and the load broadcasts read
     * it. commit writes synchronously before the toast shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist	selectedPlaylist;
        if (audioService != null) {
            selectedPlaylist=audioService.getPlaylist();
        }
        else {
            selectedPlaylist=null;
        }
        if (selectedPlaylist != null) {
            selectedPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The mode goes to the service, to this playlist and to preferences under REPEAT_MODE, which
     * the load and expand broadcasts read back for each new playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences=getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor=preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Selects the row and starts the service on it. The item comes from the adapter, and nothing
     * is sent without both an item and a service. If the connection is not bound, the play intent
     * itself is used to bind, and updateNowPlaying waits for the connection.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter	adapter=(PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item=adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType=3;
            audioService.setAutoPlay(false);
            Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view reference makes updateNowPlaying write the new track's title.
            trackTitleView=null;
            if (!serviceBound) {
                serviceBinding=true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio251787");
    }

    private void setTimeText(String time) {
        // The time view is looked up lazily, because onCreate never stores it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the pending type and row, then explains the need for write-settings access. OK opens
     * the system screen for this app with request code 50, whose result onActivityResult handles;
     * cancel, back or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestType=type;
        pendingItemPosition=position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType=-1;
                        pendingItemPosition=-1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType=-1;
                pendingItemPosition=-1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a
     * dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                DialogInterface.OnClickListener clickListener,
                DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog=builder.create();
        dialog.show();
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isSeekBarHidden() {
        return true;
    }

    private static boolean isSeekable() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Returns a fixed false, so the setAutoPlay calls that pass it always pass false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Visibility is restored on stop, so the time text is never left hidden in the middle of a
        // blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar may have been dropped in onStop, so it is looked up again here.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * False for a missing service or an empty file name; otherwise the file at the cache service's
     * path for that name must exist.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites the playlist field already holds newPlaylist. When the service's
        // playlist does not match it but isSamePlaylist is true, the current index is carried
        // over; an unrelated service playlist keeps it from being handed over at all.
        if (audioService != null && newPlaylist != null) {
            Playlist	servicePlaylist=audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item is the service's current item.
                    // Otherwise the current item is searched in the new playlist by item and then
                    // by uri. For example, a track at index 4 that is now third in the new list
                    // gives index 2.
                    int		currentIndex=servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem	toMatch=audioService.getCurrentItem();
                        if (toMatch != null) {
                            currentIndex = newPlaylist.indexOf(toMatch);
                            if (currentIndex == -1) {
                                currentIndex=newPlaylist.indexOfUri(toMatch.uri);
                            }
                        }
                        else {
                            currentIndex=-1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // own index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the new playlist reports what the service is
                // doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType=3;
        }
    }

    /**
     * Runs off the main thread and reconciles each playlist item's cache entry with the files on
     * disk. With a player service, it also marks the current item as playing, streaming or paused,
     * stops stale playing states and requeues queued downloads while online. It returns whether
     * the list needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio251787 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist	playlist=activity.playlist;
            boolean	refreshRequired=false;
            AudioCacheService	cacheService=activity.audioCacheService;
            if (playlist != null && cacheService != null) {
                boolean downloadAllowed = NetworkState.isConnected();
                AudioService	service=activity.audioService;
                if (service != null) {
                    boolean	isPlayingThisPlaylist=playlist.isSamePlaylist(service.getPlaylist());
                    // When another playlist is playing, an empty item stands in, so no row of this
                    // playlist counts as current.
                    AudioItem	currentItem=isPlayingThisPlaylist ? service.getCurrentItem()
                            : AudioItem.empty();
                    int	length=playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i=0; i < length && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String audioUri = item.uri;
                        boolean	isCurrent=item.matches(currentItem);
                        if (cacheService.contains(audioUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(audioUri);
                            // A saved entry stays saved only when its file exists. Otherwise it
                            // is marked unsaved.
                            if (cacheItem.cached) {
                                // A cached entry whose file is gone is marked uncached. A
                                // DOWNLOADED entry that is not yet cached becomes cached if its
                                // file exists, and is reset to NONE if not.
                                if (!activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setCached(audioUri, false);
                                    refreshRequired = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setCached(audioUri, true);
                                } else {
                                    cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                }
                                refreshRequired = true;
                            }

                            CacheItem.CacheState cacheState=cacheItem.state;
                            // Queued entries are requeued only while the network is connected, and
                            // only for downloadable, non-live items.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isCurrent)) {
                                cacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                refreshRequired = true;
                            }
                        }
                        // The current item's state is written whether or not the cache already
                        // holds its uri.
                        if (isPlayingThisPlaylist && isCurrent) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    cacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                                }
                                refreshRequired = true;
                            } else if (service.isPaused()) {
                                cacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                refreshRequired = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only the file checks run; entries that are already
                    // consistent are skipped with continue, so they do not trigger a redraw.
                    int length=playlist.size();
                    for (int i=0; i < length && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String audioUri = item.uri;
                        if (cacheService.contains(audioUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(audioUri);
                            if (cacheItem.cached) {
                                if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setCached(audioUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setCached(audioUri, true);
                                } else {
                                    cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                }
                            }
                            refreshRequired = true;
                        }
                    }
                }
            }
            return refreshRequired;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean	refreshRequired=(Boolean) result;
            if (!isCancelled() && refreshRequired && activity.recyclerView != null) {
                RecyclerView.Adapter	adapter=activity.recyclerView.getAdapter();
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
     * Receives the metadata of a non-live track. It clears the pending task and item at once, then
     * posts the dialog update to the handler.
     */
    private class TrackInfoListener implements TrackInfoCallback {

        private final AudioItem trackItem;

        TrackInfoListener(AudioItem trackItem) {
            this.trackItem = trackItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
            trackInfoTask = null;
            gettingTrackItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // An empty metadata title falls back to the playlist item's title, and the
                        // description always comes from the item.
                        if (trackInfo.title != null && trackInfo.title.length() > 0) {
                            trackInfoTitle = trackInfo.title;
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        trackInfoAlbum = trackInfo.album;
                        trackInfoArtist = trackInfo.artist;
                        trackInfoYear = trackInfo.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }

    }

    /**
     * Receives the stream information for a live item and passes it on to showTrackInfo.
     */
    private class StreamInfoListener implements StreamInfoTask.DownloadListener {

        private final AudioItem trackItem;

        StreamInfoListener(AudioItem trackItem) {
            this.trackItem = trackItem;
        }

        @Override
        public void onStreamInfo(final StreamInfo streamInfo) {
            showTrackInfo(trackItem, streamInfo);
        }

        // Only codes -3 and -1 keep the returned html, so that stream is not fetched again.
        @Override
        public void onError(String html, int statusCode) {
            if (statusCode == -3 || statusCode == -1) {
                lastBadHtml = html;
            }
        }
    }

    /** The finished track info task is let go (the track info helpers call this). */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /** No item is waiting for track info any more. */
    void refreshTrackInfo() {
        gettingTrackItem = null;
    }

    void prepareTrackInfoDialog() {
        // Resets the scroll offset so the next info dialog opens at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending task state at once, then on the handler replaces the progress dialog with
     * dialog 2 filled from the stream information.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(trackItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. With song "S" and item title "R", the title
     * becomes "R", two line separators, then "S". The status, listener counts and bitrate go into
     * trackInfoShoutcast, and artist, album and year are cleared so onPrepareDialog hides their
     * sections.
     */
    private void fillStreamTrackInfo(AudioItem trackItem, StreamInfo streamInfo) {
        String streamText;
        // The comparison is by reference, so only the very object that StreamInfo.empty() returns
        // takes the plain-title branch.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + lineSeparator
                        + lineSeparator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            String streamStatus;
            // A status of 0 is shown as offline and any other value as online.
            if (streamInfo.status != 0) {
                streamStatus = getString(R.string.metadata_status_online);
            } else {
                streamStatus = getString(R.string.metadata_status_offline);
            }
            StringBuilder trackInfoBuilder = new StringBuilder();
            trackInfoBuilder.append(streamStatus)
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            streamInfo.bitrate));
            streamText = trackInfoBuilder.toString();
        } else {
            trackInfoTitle = trackItem.title;
            streamText = "";
        }
        trackInfoShoutcast = streamText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * True only for a non-null uri that differs from the last one that failed.
     */
    private boolean isNewHtml(String htmlUri) {
        return htmlUri != null && !htmlUri.equals(lastBadHtml);
    }

    /**
     * Creates the adapter the first time, with this activity as its listeners, and later only
     * swaps its playlist. It then restores the scroll position and handles auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio251787));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on a different playlist. Playing anything, or being paused on this
                // playlist, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play, the method returns early and autoPlayFirst stays as
                // it is.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst=false;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is not older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent playlistIntent=new Intent("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.action.LOAD",
                null, this, Radio251787_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251787_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Seeds the manager's holder with an empty playlist built with the same settings that onCreate
     * uses, then passes the resource array ids and the file name with a request to save after
     * expanding. The refresh animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent playlistIntent=new Intent("com.mivorio.dev513556.app519050.Radio251787.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio251787_PlaylistManager.class);
        Playlist.PlaylistBuilder	builder=new Playlist.PlaylistBuilder(this);
        builder.name="Radio251787/radio_playlist_98";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio251787_PlaylistManager.setLoadedPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio251787_track_files);
        playlistIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio251787_track_titles);
        playlistIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio251787_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio251787_track_types);
        playlistIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251787_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    private void showToast(String text) {
        // Empty or null texts are ignored, and the toast is created once and reused after that.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes, separate from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins. Without one, this playlist's mode is used, then the
     * service's, and finally SEQUENTIAL. valueOf throws if the stored text names no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode=null;
        String storedMode=getAppPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            playlistMode=Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode=playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode=audioService.getShuffleMode();
            }
            else {
                playlistMode=Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing has been saved yet.
     */
    private void restoreListPosition() {
        SharedPreferences preferences=getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index=preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when a playlist exists, in the per-activity preferences that restoreListPosition
     * reads.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int		index=layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, e.g. an empty list or a row taller than the
            // screen. 0 is saved instead.
            if (index == RecyclerView.NO_POSITION) {
                index=0;
            }
            SharedPreferences	preferences=getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor=preferences.edit();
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

}
