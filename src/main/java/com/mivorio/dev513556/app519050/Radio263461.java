/*
 * Shows one radio playlist in a RecyclerView, drives playback through a bound AudioService and
 * tracks per-item download state through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or, when Playlist.isExpandable says so, asks
 * Radio263461_PlaylistManager to load or expand it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into the current playlist and hands to the service. onStart binds
 * both services and registers the receivers, and onStop undoes all of it, so service and receiver
 * fields are only live between those two calls. Playback status comes back through
 * AudioServiceReceiver broadcasts and the progressUpdater poll, and both touch the title, time
 * text, seek bar and buttons only while the service's playlist is the same as this screen's.
 * Context-menu actions cover a track-info dialog, system sounds behind a two-step permission flow,
 * sharing and cache download control.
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
 * The activity is itself the click listener for the play, pause and stop buttons, and
 * PlaylistAdapter calls back into it for row taps (onItemClick) and row context menus
 * (onCreateContextMenu), so adapter rows and toolbar buttons meet in the same handlers.
 */
public class Radio263461 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Used as the builder name both when onCreate builds the playlist directly and when
     * expandPlaylist prepares one for the manager, so the two paths produce playlists with the
     * same name.
     */
    private static final String PLAYLIST_ASSET_PATH = "Radio263461/radio_playlist_75";
    /**
     * The file name sent to the manager for LOAD, SAVE and EXPAND, and also put into the load
     * intent that rides along with a download-and-play request.
     */
    private static final String PLAYLIST_FILE = "Radio263461_playlist.json";
    /**
     * Keys in this activity's own preferences file; saveListPosition writes all three and
     * restoreListPosition reads back the list index, defaulting to 0.
     */
    private static final String LIST_INDEX_PREF_KEY = "listIndex";
    private static final String CURRENT_TRACK_PREF_KEY = "currentTrack";
    private static final String PLAYER_STATE_PREF_KEY = "playerState";
    private static final String DEFAULT_CATEGORY = "Radio";
    /**
     * Action labels passed to Analytics.logEvent together with DEFAULT_CATEGORY.
     */
    private static final String PLAY_ACTION = "Play";
    private static final String REFRESH_ACTION = "Refresh";
    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; STATE_GETTING_TRACK_INFO
     * stores a Parcelable AudioItem, the rest hold strings, booleans or the scroll offset.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Launch-intent extra read only on a fresh start (no saved state) into autoPlayIndex, so
     * recreating the activity does not start the track a second time.
     */
    private static final String ARG_TRACK_INDEX = "AutoPlayTrack";
    private static final String ARG_FROM_NOTIFICATION = "fromNotification";
    /**
     * These values serve twice: as context-menu group ids in onCreateContextMenu and as permission
     * request codes, which is why onRequestPermissionsResult can switch on the same constants.
     */
    private static final int SET_RINGTONE_ACTION = 1;
    private static final int SET_NOTIFICATION_ACTION = 2;
    private static final int SET_ALARM_ACTION = 3;
    private static final int SHARE_ACTION = 4;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Group id of the track-info context item, handled first in onContextItemSelected.
     */
    private static final int TRACK_INFO_ACTION = 6;
    private static boolean initialized = true;
    /**
     * Consulted in isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet set; onCreate fills it from StationNames.getDefaultIndex, and both share
     * paths pass it to StationNames.getName to build fallback text.
     */
    int defaultColor = -1;
    /**
     * Carry the chosen action and the playlist position across the permission dialog, the settings
     * screen and the permission callback; -1 in either means nothing is pending, and each flow
     * resets both to -1 when it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle; it is saved in the bundle, put back on recreation, and
     * compared with the no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;

    private Toast toast = null;

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so after onStop it
     * still points at the old instance until the next bind connects.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connect; bindRequested turns true as soon as bindService is
     * called, so onStart does not bind twice and onStop unbinds even if the connection never
     * completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the sound and share entries, checked both when the context menu is built and when
     * an item is chosen.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is kept and pinned to the toolbar or
     * removed.
     */
    private boolean showShareAction = true;

    /**
     * Set by cacheConnection; cacheBound holds bindService's return value so onStop only unbinds
     * what was bound.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoHolder cacheObserver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
     * non-null field therefore means currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * When true, the first of refreshTrackList or onServiceConnected that sees both a playlist and
     * a service starts track 0, then clears it; onCreate sets it false.
     */
    private boolean playOnConnect;
    /**
     * True when the track arrays call for the manager path; it decides whether onRestart reloads
     * and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfig;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * then starts the spinner, and the flag survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true on the manager path.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Track to start once both playlist and service are ready; -1 means none, and it is reset
     * after use.
     */
    private int autoPlayIndex = -1;

    private int toolbarColor;
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time view between visible and invisible, giving the paused
     * blink; every stop() call in this class is followed by forcing the view visible, so it never
     * stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Overwritten by applyToolbarColor during onCreate and whenever the toolbar swatch arrives.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * State of the track-info dialog: the inflated view, whether it is showing, the scroll offset
     * and the text fields that onPrepareDialog copies into it, all saved across recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and it survives
     * recreation as a Parcelable.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI in isNewBadHtml; when equal, the stream-info fetch is skipped and
     * empty info is shown at once.
     */
    volatile String lastBadHtml;

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return DEFAULT_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev513556.app519050.R.string.Radio263461_activity_title);
    }

    /**
     * Turns AudioService broadcasts into UI changes; it reads audioService, seekBar and the other
     * view fields directly, so it depends on onStart having registered it and onStop removing it
     * before those are cleared.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Broadcasts about another playlist are dropped, so this screen only mirrors playback
            // of its own list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException if the STATE extra is missing and
                // IllegalArgumentException for an unknown name, so the sender must always supply a
                // valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing: show the service's title, switch to the pause button, stop any
                    // blink and reset progress to 0:00 before position updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.mivorio.dev513556.app519050.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already reads the no_track text, which is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev513556.app519050.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // syncPlaybackUi restarts the one-second progress poll and refreshes the
                        // title if its view was dropped.
                        syncPlaybackUi();

                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused is the only state that starts the blink; the other branches stop it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows so the adapter can show the new state
                // against the right track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Both branches format the same position; the seek bar is moved only when it
                // exists, which it does not between onStop and the next onStart.
                if (seekBar != null) {
                    int currentTime = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    int currentTime = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a real text is still blanked when the
                // service is stopped, unless the title currently reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(com.mivorio.dev513556.app519050.R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev513556.app519050.R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(intentAction)) {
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
            String intentAction = intent.getAction();

            if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Receives the manager's results: LOADED and EXPANDED install the manager's static playlist as
     * this screen's, NOT_LOADED falls back to expanding, and ERROR may stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Worked out before the playlist field is replaced, because afterwards the
                // comparison would be against the new list; a service with no playlist counts as
                // playing this one.
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Loaded playlists start with the saved repeat mode, else OFF, and shuffle comes
                // from getPlaybackMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // getPlaybackMode prefers the PLAYLIST_MODE preference, so shuffle follows the
                // user's last choice rather than the loaded file.
                Playlist.ShuffleMode playbackMode = getPlaybackMode();

                // Radio263461_PlaylistManager keeps the result in a static slot; null leaves the
                // current playlist and UI untouched.
                Playlist loadedPlaylist = Radio263461_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    // Carries the service's current index and state onto the new list and hands it
                    // to the service, before the adapter is pointed at it.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // The loaded list is written straight back, with its repeat and shuffle modes,
                    // through the manager's SAVE action.
                    savePlaylist();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap, buttons and time are redrawn, and a paused service restarts
                    // the blink that onStop stopped.
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Nothing usable was loaded (for example older than the requested max age), so the
                // list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same hand-over as LOADED but without savePlaylist, since expandPlaylist already
                // asked the manager to save after expanding; the spinner is hidden even when no
                // playlist came back.
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playbackMode = getPlaybackMode();

                Playlist loadedPlaylist = Radio263461_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // valueOf throws for a status name it does not know; only ERROR_EXPANDING hides
                // the spinner, other errors leave the UI as is.
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken before anything else because onStart registers and onStop unregisters the
        // receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev513556.app519050.R.string.Radio263461_activity_title);

        // The controls come from a ViewStub; if inflation returns null the stub is hidden so no
        // empty space remains.
        ViewStub viewStub = (ViewStub) findViewById(com.mivorio.dev513556.app519050.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.mivorio.dev513556.app519050.R.layout.radio_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View stubView = viewStub.inflate();
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may be looked up later again by updatePlayButtons, so each lookup is guarded
        // by a null test.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev513556.app519050.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev513556.app519050.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.mivorio.dev513556.app519050.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The seek listener is attached here once; the seekBar field itself is re-fetched in
        // onStart because onStop clears it.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev513556.app519050.R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when adapter contents change, which
        // happens on every playback broadcast.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultIndex(this);
        }

        // This local shadows the field and also turns true when a fetch was pending at save time,
        // so either case forces the max age below to 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            // Track-info fields are restored even when no dialog is showing, because the managed
            // dialog is recreated from them by onPrepareDialog.
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown at once so the controls are not blank while the service
            // rebinds.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Launch extras are only taken on a fresh start; after recreation autoPlayIndex keeps its
        // default -1.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra(ARG_TRACK_INDEX, -1);

            intent.getBooleanExtra(ARG_FROM_NOTIFICATION, false);
        }
        playOnConnect = false;
        // When the manager is idle this activity picks the build path; when it is busy, the answer
        // arrives later as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
        if (!Radio263461_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev513556.app519050.R.array.Radio263461_track_types,
                    com.mivorio.dev513556.app519050.R.array.Radio263461_track_files);
            if (playlistExpandable) {
                // A day-old saved playlist is accepted unless track info is being shown.
                long maxAge = 24 * 60 * 60 * 1000;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }

                // The refresh item is kept on this path so the user can re-expand the list by
                // hand.
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built in place from the four parallel resource arrays,
                // with repeat OFF and shuffle from getPlaybackMode, and shown at once without the
                // manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_ASSET_PATH;
                builder = builder.addTracks(this,
                        com.mivorio.dev513556.app519050.R.array.Radio263461_track_files,
                        com.mivorio.dev513556.app519050.R.array.Radio263461_track_titles,
                        com.mivorio.dev513556.app519050.R.array.Radio263461_track_descriptions,
                        com.mivorio.dev513556.app519050.R.array.Radio263461_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshTrackList();
            }
        } else {
            // With saved state the restored flags are kept; on a fresh start they are recomputed
            // from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev513556.app519050.R.array.Radio263461_track_types,
                        com.mivorio.dev513556.app519050.R.array.Radio263461_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshProgress defers the spinner through startProgressWhenReady because the
            // options menu does not exist yet.
            if (Radio263461_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev513556.app519050.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the toolbar theme's text color until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate reads 0.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause clears it
        // again.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev513556.app519050.R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev513556.app519050.R.array.activity_000_classes);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev513556.app519050.R.id.contentAdLayout));
    }

    /**
     * On return from the background the list is refreshed from the manager's last status: EXPANDED
     * triggers another expand, SAVED a load of a file up to one day old; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio263461_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track go to preferences on every pause, so
        // restoreListPosition can bring them back.
        saveListPosition();

        retainedForConfig = false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no swatch color; the controls keep their background and only the icon and text
        // tint is recalculated.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControlsView = (LinearLayout) findViewById(com.mivorio.dev513556.app519050.R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // seekBar is fetched again here because onStop sets it to null.
        playerType = PodcastPreferences.getPlayerType(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // The bind intent carries the START action and player type 3; bindRequested is set first
        // so a second onStart before connection does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound records whether bindService succeeded, which onStop checks before
            // unbinding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered from onStart rather than onCreate so broadcasts are only handled while the
        // activity is visible.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService is not cleared in onStop, so this can redraw from the earlier instance
        // before the new binding reports in.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are written out unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio263461_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is paired with the flags and service field so onStart binds afresh next time.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // Unbinds even when the connection never completed, since bindRequested alone means
        // bindService was called.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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
        // onServiceConnected starts the blinker again after the next bind if playback is still
        // paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            // Dropping the posted progressUpdater ends the one-second poll; syncPlaybackUi
            // restarts it after the next bind.
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Nulling these makes the next setTrackTitle and onStart look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner; if expanding is still running, onCreate or onStart paths
        // show it again.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback does not show a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.mivorio.dev513556.app519050.R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed entirely.
        if (showShareAction) {
            MenuItem item = menu.findItem(com.mivorio.dev513556.app519050.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev513556.app519050.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev513556.app519050.R.id.share);
        }

        // Show the refresh button if we can refresh, else remove it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev513556.app519050.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev513556.app519050.R.id.refresh);
        }

        // finally add in parent's options
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context items carry the playlist position as their item id and the action as their group id
     * (see onCreateContextMenu), so -1 or an unknown group falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Only the item is recorded here; onPrepareDialog for DIALOG_GETTING_TRACK_INFO
                // starts the actual fetch.
                case TRACK_INFO_ACTION:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // System-settings write access is needed first; once granted,
                // requestRingtonePermission checks storage access and then sets the sound.
                case SET_RINGTONE_ACTION:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(SET_RINGTONE_ACTION, position);
                        } else {
                            requestSettingsPermission(SET_RINGTONE_ACTION, position);
                        }
                    }
                    break;
                case SET_NOTIFICATION_ACTION:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(SET_NOTIFICATION_ACTION, position);
                        } else {
                            requestSettingsPermission(SET_NOTIFICATION_ACTION, position);
                        }
                    }
                    break;
                case SET_ALARM_ACTION:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(SET_ALARM_ACTION, position);
                        } else {
                            requestSettingsPermission(SET_ALARM_ACTION, position);
                        }
                    }
                    break;
                // Uses buildNowPlayingText on the chosen row; an empty result falls back to
                // listening_to with the station name from StationNames.
                case SHARE_ACTION:
                    Intent shareIntent = null;
                    if (canShare) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningText = buildNowPlayingText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(com.mivorio.dev513556.app519050.R.string.listening_to,
                                            StationNames.getName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Builds a PendingIntent for AudioService PLAY at this position, with the playlist
                // id, manager prefix, title and a second PendingIntent that reloads the saved
                // playlist file, and gives it to the cache service so playback can start from the
                // download.
                case 11:
                    // Download the track and play it once cached
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlistToPlay = playlist;
                            String title = audioItem.title;

                            Intent audioIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (playlistToPlay != null) {
                                audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlistToPlay.id);
                            }
                            audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio263461_PlaylistManager.getPrefsPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio263461_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                            if (playbackIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the service is started with DOWNLOAD and the same play
                                // intent as AUTOPLAY_INTENT.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playbackIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", playbackIntent);
                                    startService(downloadIntent);
                                }
                                getEventName(); getActivityTitleForAnalytics(); Analytics.logEvent(DEFAULT_CATEGORY, PLAY_ACTION, "Radio263461");
                            } else {
                                Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Live streams and non-downloadable items are skipped; the request goes through
                // the bound service's queue when available, otherwise through a started DOWNLOAD
                // with AUTOPLAY false.
                case 12:
                    // Download the track into the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Stop the cache download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the row and log a play event, just as a row tap does.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName(); getActivityTitleForAnalytics(); Analytics.logEvent(DEFAULT_CATEGORY, PLAY_ACTION, "Radio263461");
                    break;
                case 16:
                    // Pause the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopPlaybackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopPlaybackIntent);
                    }
                    break;
                // Resets the saved playback progress of this row to 0; if it is the playing track,
                // playback is stopped first. The list redraws only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingThisTrack) {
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
                case 19:
                    // Delete the cached track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Shuffle items leave handled false, so the superclass still sees them after the mode is
        // set.
        switch (item.getItemId()) {
            case com.mivorio.dev513556.app519050.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev513556.app519050.R.id.refresh:
                // The list position is saved before expanding so restoreListPosition can return to
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName(); getActivityTitleForAnalytics(); Analytics.logEvent(DEFAULT_CATEGORY, REFRESH_ACTION, "Radio263461");
                handled = true;
                break;
            case com.mivorio.dev513556.app519050.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev513556.app519050.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.dev513556.app519050.R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev513556.app519050.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev513556.app519050.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev513556.app519050.R.id.share:
                String listeningText = "";

                // With a current track the text is listening_to with the service's now-playing
                // text, followed by a space and the URI when the item is shareable; for example
                // "Track A" plus URI u gives the formatted "Track A" then " u".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(com.mivorio.dev513556.app519050.R.string.no_track))) {
                        listeningText = getString(com.mivorio.dev513556.app519050.R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                } else {
                    // Without a service track, the playlist's current item is described instead;
                    // failing both, the station name is used.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(com.mivorio.dev513556.app519050.R.string.listening_to,
                            StationNames.getName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(shareIntent);
                handled = true;
                break;

            // Sends STOP to the service, if bound.
            case com.mivorio.dev513556.app519050.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialogs are created once and reused; onPrepareDialog fills them on each show.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = inflater.inflate(com.mivorio.dev513556.app519050.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev513556.app519050.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo so the dialog
                                // is not reopened after recreation.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev513556.app519050.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // a fresh one and runs onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Use task handle to cancel getting the track info
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on each showDialog; the info dialog only fills itself while showingTrackInfo is
        // true and the view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                String value;
                TextView text;

                text = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.title_text);
                if (text != null) {
                    value = trackInfoTitle;
                    // An empty or missing title is shown as track_has_no_title; the other sections
                    // are hidden instead.
                    if (value == null || value.length() == 0) {
                        value = getString(com.mivorio.dev513556.app519050.R.string.track_has_no_title);
                    }
                    text.setText(value);
                }

                // Each of the artist, album, year, stream-info and description sections shows its
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise.
                View header = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.artist_text);
                value = trackInfoArtist;
                if (value != null && value.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(value);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.album_heading);
                line = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.album_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.album_text);
                value = trackInfoAlbum;
                if (value != null && value.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(value);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.year_heading);
                line = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.year_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.year_text);
                value = trackInfoYear;
                if (value != null && value.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(value);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.shoutcast_text);
                value = trackInfoShoutcast;
                if (value != null && value.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(value);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.description_heading);
                line = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.description_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.description_text);
                value = trackInfoDescription;
                if (value != null && value.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(value);
                        text.setVisibility(View.VISIBLE);
                        // The scroll view is moved after layout by posting, because scrolling
                        // before the text is measured would clamp to 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.scrollview);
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
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Showing the progress dialog is what launches the fetch; which task runs depends on
            // the item kind.
            AudioItem audioItem = gettingTrackItem;
            if (audioItem != null) {
                final AudioItem finalAudioItem = audioItem;
                // For a live stream whose URI equals lastBadHtml, empty StreamInfo is shown
                // straight away instead of fetching again.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        gettingTrackItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio263461DownloadListener(this, finalAudioItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    gettingTrackItem = audioItem;
                    TrackInfoCallback callback = new Radio263461TrackInfoCallback(this, finalAudioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = audioItem.uri;
                            // Asset paths are joined to the playlist folder, or the default folder
                            // when there is no playlist; for example folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3". An empty folder leaves the uri as it is.
                            String assetFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(finalAudioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-stream items are read from their URI by RemoteTrackInfoTask.
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item (for example after a cancel) the dialog is removed on the
                // next handler pass rather than inside onPrepareDialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts the current index, or index 0 when
        // there is no playlist.
        if (id == com.mivorio.dev513556.app519050.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", currentTrackIndex);
                audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(audioIntent);
                getEventName(); getActivityTitleForAnalytics(); Analytics.logEvent(DEFAULT_CATEGORY, PLAY_ACTION, "Radio263461");
            }
        } else if (id == com.mivorio.dev513556.app519050.R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == com.mivorio.dev513556.app519050.R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == com.mivorio.dev513556.app519050.R.id.prev) {
            // While the service plays this playlist, prev and next go to the service; otherwise
            // only the local current index moves and the list redraws, and with no playlist a
            // toast is shown.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
                return;
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == com.mivorio.dev513556.app519050.R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == com.mivorio.dev513556.app519050.R.id.indicator_shuffle) {
            // The toggle reads the preference-backed mode rather than the playlist field, so it
            // matches what was last saved.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.mivorio.dev513556.app519050.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.mivorio.dev513556.app519050.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.mivorio.dev513556.app519050.R.id.indicator_repeat) {
            // A null repeat mode or missing playlist counts as OFF; taps cycle OFF → ONE_TRACK →
            // ALL_TRACKS → OFF, each with its own toast.
            switch (playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.mivorio.dev513556.app519050.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.mivorio.dev513556.app519050.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.mivorio.dev513556.app519050.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName(); getActivityTitleForAnalytics(); Analytics.logEvent(DEFAULT_CATEGORY, PLAY_ACTION, "Radio263461");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added with the row position as item id so onContextItemSelected can find the
        // row; the ringtone entry also needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_ACTION, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev513556.app519050.R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneService()) {
                menu.add(SET_RINGTONE_ACTION, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(SET_NOTIFICATION_ACTION, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(SET_ALARM_ACTION, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(SHARE_ACTION, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILE if it is no older than maxAgeMillis; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.action.LOAD", null,
                this, Radio263461_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts a new playlist with this screen's name, source and modes, but no tracks, into the
     * manager's static slot, then starts EXPAND with the four array resource ids and
     * SAVE_AFTER_EXPANDING; the field playlist is only replaced when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio263461_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ASSET_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        // Repeat is managed when service starts playing
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist playlist = builder.build();
        Radio263461_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev513556.app519050.R.array.Radio263461_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev513556.app519050.R.array.Radio263461_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev513556.app519050.R.array.Radio263461_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev513556.app519050.R.array.Radio263461_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        showRefreshProgress();
    }

    /**
     * The manager's static slot is set to this playlist before SAVE starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263461.PlaylistManager.action.SAVE", null,
                this, Radio263461_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio263461_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created on first use and only retargeted afterwards, so scroll state and
     * listeners survive a playlist swap.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.mivorio.dev513556.app519050.R.layout.audio_list_row_radio263461));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play waits for both a playlist and a service; if the service is not yet bound,
        // onServiceConnected handles autoPlayIndex instead.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist; for example a service
                // paused on this same list does not restart, yet autoPlayIndex is still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!playOnConnect) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            playOnConnect = false;
        }
    }

    // Carries the track position and playback state of the service's playlist over to the new one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used when it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item, then
                    // by URI, giving -1 when absent.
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
                    // An index that is invalid in the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist's index is set first so the adapter and service agree on the current row before
     * playback starts.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // autoPlay is turned off and the position travels in TRACK_INDEX; the playlist passed
            // is this screen's, so its indexes match.
            audioService.setAutoPlay(false);
            Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // EXTRA_TRACK_INDEX corresponds to playlist index;
            playbackIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);

            startService(playbackIntent);

            // syncPlaybackUi only rewrites the title when trackTitleView is null, so clearing it
            // forces the new title to appear.
            trackTitleView = null;

            // If the service is not bound, the same play intent binds it, and the UI refresh waits
            // for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playbackIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Before Android M the write-settings permission does not exist, so it is treated as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * The second argument is the playlist position; both values are stored because the answer
     * arrives in onActivityResult, not here.
     */
    private void requestSettingsPermission(int requestCode, int artId) {
        pendingRequestCode = requestCode;
        pendingSoundType = artId;

        showPermissionDialog(getString(com.mivorio.dev513556.app519050.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings
                                // permission, returning with REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * The action constant doubles as the permission request code, so onRequestPermissionsResult
     * can tell which sound type was asked for.
     */
    private void requestRingtonePermission(int requestCode, int artId) {
        pendingRequestCode = requestCode;
        pendingSoundType = artId;

        // Check whether we have the Access permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's
                // response! After the user sees the explanation, try again to request the permission.
                showPermissionDialog(getString(com.mivorio.dev513556.app519050.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio263461.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // With storage access already granted, the sound is set immediately and the
                // pending values cleared.
                case SET_RINGTONE_ACTION:
                    setAsSystemSound(artId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_ACTION:
                    setAsSystemSound(artId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_ACTION:
                    setAsSystemSound(artId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The position is taken from pendingSoundType because the callback carries only the
        // request code; pending state is cleared afterwards whether access was granted or not.
        switch (requestCode) {
            case SET_RINGTONE_ACTION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_ACTION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_ACTION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the action is retried only if writing is now allowed
        // and a request is still pending; the retry continues with the storage check.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and a phone for ringtones; each failure shows its own toast.
     */
    private void setAsSystemSound(final int itemIndex, final int ringtoneSetting) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set ringtone with live-stream URI
                        Toast.makeText(this,
                                getString(com.mivorio.dev513556.app519050.R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(ringtoneSetting)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneSetting == RingtoneManager.TYPE_RINGTONE) {
                        // Wifi-only devices cannot have ringtones.
                        Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type go to
                        // SetRingtoneService, which does the work off this screen.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneSetting);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.mivorio.dev513556.app519050.R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneSetting)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /*
    * sync up main playback buttons with service
    * this is needed, because otherwise buttons might not be right when
    * activity is destroyed or recreated
    */
    private void syncPlaybackUi() {
        // Nothing is redrawn unless the service plays this screen's playlist.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // A position of -1 is shown as 0:00.
            int currentTime = audioService.getPosition();
            setCurrentTimeText((currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00"));

            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing before posting keeps a single one-second poll chain even when this runs
                // several times.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        boolean isPlaying = audioService.isPlaying();
        updatePlayButtons(isPlaying);
    }

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    /**
     * Polls the service once a second and reposts itself only while playing, so pausing or
     * stopping ends the chain; it posts on the seek bar when present, else on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder service) {
            // The service is reached through the binder's serviceRef; syncPlaybackUi and the blink
            // restart follow immediately so the controls match the connected service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceQueue = audioService.getPlaylist();
                // A non-empty service playlist that matches is adopted as this screen's, so the
                // list shows the service's index; an empty or missing one is replaced by this
                // screen's list.
                if (serviceQueue != null && serviceQueue.size() != 0) {
                    if (playlist.isSamePlaylist(serviceQueue)) {
                        playlist = serviceQueue;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceQueue);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending autoPlayIndex wins over playOnConnect, and both are cleared once used.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playOnConnect = false;
                    return;
                }
                if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and this screen's own cache file merged into
            // it.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio263461_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            // cacheBound turns false, so onStop will not unbind a connection that is already gone.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    private void setTrackTitle(String text) {
        // Cache this for instance+orientation changes.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev513556.app519050.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev513556.app519050.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only when playing and the service's playlist is this one; otherwise play
        // shows. The stop button is left as it is.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev513556.app519050.R.id.play);
        }
        if (playButton != null) {
            int visibility = isPlayingThisPlaylist ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev513556.app519050.R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = isPlayingThisPlaylist ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Example: title "Song" with artist "C" and album "A" gives "Song (C, A)", and a stream adds
     * a space and its URI. Without a title, the URI alone is used. A non-empty result goes through
     * the listening_to format; otherwise it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                String composer = audioItem.artist;
                // The middle slot is filled from the item's year field, so title "Song", artist
                // "C", year "1999" and album "A" give "Song (C, 1999, A)"; commas appear only
                // between fields that are present.
                String performer = audioItem.year;
                String album = audioItem.album;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasPerformer = performer != null && performer.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasComposer || hasPerformer || hasAlbum) {
                    track += " (";
                    if (hasComposer) {
                        track += composer;
                        if (hasPerformer) {
                            track += ", " + performer;
                        }
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                    } else if (hasPerformer) {
                        track += performer;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                    } else if (hasAlbum) {
                        track += album;
                    }
                    track += ")";
                }
                nowPlayingText = track;
                // A shareable URI is appended after a space; with no title the URI alone is used,
                // and an empty URI leaves the text empty.
                if (audioItem.hasShareableUri()) {
                    // Stream item
                    nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText)
                            + audioItem.uri;
                }
            } else {
                // Without a title, fall back to the URI.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // Callers treat an empty result as the cue to fall back to the station name.
        return nowPlayingText.length() > 0
                ? getString(com.mivorio.dev513556.app519050.R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Order of sources: the PLAYLIST_MODE preference, then the playlist's own mode, then the
     * service's, then SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode result = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            result = Playlist.ShuffleMode.valueOf(saved);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The mode is set on both this playlist and the service's playlist, which may be different
     * objects, then committed synchronously so getPlaybackMode sees it at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service is told first, then the local playlist and the REPEAT_MODE preference that
     * loaded playlists start from.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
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
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * -1 means take the toolbar theme's text color; if that theme attribute is not set, the
     * previous themeColor stays. The accent falls back to themeColor when no theme is found.
     */
    private void applyToolbarColor(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, com.mivorio.dev513556.app519050.R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        this.accentColor = this.themeColor;

        int themeId = ThemeUtils.getThemeResId(this, com.mivorio.dev513556.app519050.R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
        }

        // Play, pause, stop, title and elapsed time are all tinted with themeColor; accentColor is
        // only stored.
        ImageView playIcon = (ImageView) findViewById(com.mivorio.dev513556.app519050.R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(com.mivorio.dev513556.app519050.R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(com.mivorio.dev513556.app519050.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }
        TextView elapsedTime = (TextView) findViewById(com.mivorio.dev513556.app519050.R.id.time_current);
        if (elapsedTime != null) {
            elapsedTime.setTextColor(this.themeColor);
        }

        ImageView stopIcon = (ImageView) findViewById(com.mivorio.dev513556.app519050.R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The single test used by receivers, the seek listener and the sync code to decide whether
     * service state belongs to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed preferences file name for audio settings, holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing saved index gives 0, the top of the list.
            int index = prefs.getInt(LIST_INDEX_PREF_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved; RecyclerView.NO_POSITION (no such row) is stored
        // as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        index = index == RecyclerView.NO_POSITION ? 0 : index;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_PREF_KEY, index);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_PREF_KEY, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK_PREF_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise startProgressWhenReady
     * asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshProgress() {
        boolean needsRefreshMenu = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsRefreshMenu = false;
        }
        startProgressWhenReady = needsRefreshMenu;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isCachedFilePresent(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the
        // service's cache path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk, the network and the
     * service's playback, reading the activity's fields from a background thread; onPostExecute
     * redraws the list when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio263461 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Wi-Fi decides whether cached files count as present; any connection decides
                // whether queued downloads are restarted.
                boolean allowCaching = NetworkState.isWifi();
                boolean allowDownloadQueue = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean wasPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of the playing item.
                    AudioItem serviceAudioItem = wasPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemFilename = audioItem.uri;
                            boolean isThisAudioItem = audioItem.matches(serviceAudioItem);
                            if (activity.audioCacheService.contains(itemFilename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemFilename);
                                // A cached entry whose file is gone, or when not on Wi-Fi, is
                                // marked uncached; a DOWNLOADED entry becomes cached if its file
                                // exists on Wi-Fi, or NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(allowCaching && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(itemFilename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(itemFilename, true);
                                    } else {
                                        activity.audioCacheService.setState(itemFilename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are handed to the download queue again when
                                // connected; PLAYING or STREAMING on any item other than the
                                // service's current one becomes STOPPED.
                                if (allowDownloadQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!wasPlayingThisPlaylist || !isThisAudioItem)) {
                                    activity.audioCacheService.setState(itemFilename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves its state unchanged.
                            if (wasPlayingThisPlaylist && isThisAudioItem) {
                                CacheItem.CacheState playbackState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(itemFilename, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; entries that need no
                    // change are skipped with continue so changed stays false for them.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemFilename = audioItem.uri;
                            if (activity.audioCacheService.contains(itemFilename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemFilename);
                                if (cacheItem.cached) {
                                    if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(itemFilename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(itemFilename, true);
                                    } else {
                                        activity.audioCacheService.setState(itemFilename, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task never touches the adapter.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    void hideTrackInfoProgress() {
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfoState() {
        gettingTrackItem = null;
    }

    /**
     * The task and pending item are cleared at once; the UI work is posted to the handler so it
     * runs on the main thread after the progress dialog's calls return.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    // For real stream info the title gets two line breaks and the song title when
                    // one exists, for example "Station", blank line, "Song"; a status of 0 reads
                    // offline, anything else online.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String delim = System.getProperty("line.separator");
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? audioItem.title + delim + delim + streamInfo.getSongTitle()
                                : audioItem.title;

                        shoutcastText = new StringBuilder()
                                .append(getString(streamInfo.status != 0
                                        ? com.mivorio.dev513556.app519050.R.string.metadata_status_online
                                        : com.mivorio.dev513556.app519050.R.string.metadata_status_offline)).append(delim)
                                .append(getString(com.mivorio.dev513556.app519050.R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners)).append(delim)
                                .append(getString(com.mivorio.dev513556.app519050.R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners)).append(delim)
                                .append(getString(com.mivorio.dev513556.app519050.R.string.metadata_max_listeners,
                                        streamInfo.maxListeners)).append(delim)
                                .append(getString(com.mivorio.dev513556.app519050.R.string.metadata_bitrate,
                                        streamInfo.bitrate)).toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the scroll offset starts at 0 for a new dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String html) {
        // True for any non-null URI that differs from lastBadHtml, including when lastBadHtml is
        // null.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // Only a fully mounted external storage counts; read-only or absent storage fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getSoundTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(com.mivorio.dev513556.app519050.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(com.mivorio.dev513556.app519050.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(com.mivorio.dev513556.app519050.R.string.alarm_sound);
                break;
            default:
                // Callers only pass the three RingtoneManager types; anything else throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
}
