/*
 * Shows a radio station's playlist in a list, plays it through a bound AudioService and keeps an
 * AudioCacheService's per-track entries in step with that list. The playlist is either built at
 * once from bundled resource arrays or, when it can be expanded, loaded or expanded by the
 * PlaylistManager service. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, which hands the list to the audio service through syncServicePlaylist
 * and redraws it with refreshPlaylistView. onStart binds both services and registers three
 * receivers, and onStop undoes each of these, so the two must stay paired. Transport buttons, the
 * options menu and the long-press menu act by sending intents to the services, and state
 * broadcasts from the audio service update the title, time text, seek bar and play/pause buttons.
 * Track details are fetched by tasks started from onPrepareDialog and shown through showDialog,
 * with their fields saved across recreation.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the list rows; refreshPlaylistView passes this to the PlaylistAdapter
 * for all three roles, so rows call onItemClick and onCreateContextMenu here with their position.
 */
public class Shoutcastradio_1607946532_eb4bde33a9 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Key passed to parentReachability.isReachable when deciding whether the parent screen can be
     * reached.
     */
    private static final String MARKET = "material";
    /**
     * Returned as the analytics activity type and lowercased by getEventName, giving
     * "radio_event".
     */
    private static final String EVENT_CATEGORY = "Radio";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed in one
     * place must be changed in the other or that value is silently lost on recreation.
     */
    private final static String LAST_BAD_HTML = "LastBad7Html";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private final static String STATUS_TEXT = "StatusText";
    private final static String START_PROGRESS_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * These three values serve both as context-menu group ids, added in onCreateContextMenu, and
     * as permission request codes passed to requestPermissions, so onRequestPermissionsResult can
     * map a grant back to a ringtone, notification or alarm sound. They must not equal any
     * MENU_CMD value, since onContextItemSelected switches on the group id.
     */
    private final static int RINGTONE_PERMISSION_REQUEST = 1;
    private final static int NOTIFICATION_PERMISSION_REQUEST = 2;
    private final static int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog's
     * preparation starts the lookup, and the result later opens the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes a pending
     * ringtone request when this code returns.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    // player type passed to the audio service
    private static final int AUDIO_PLAYER_TYPE = 3;

    // context menu groups
    private static final int MENU_CMD_SHARE = 4;
    /**
     * Context-menu group ids: onContextItemSelected reads the command from getGroupId and the row
     * position from getItemId, so every entry added to the menu must use a row position as its
     * item id.
     */
    private static final int MENU_CMD_TRACK_INFO = 6;
    private static final int MENU_CMD_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CMD_DOWNLOAD = 12;
    private static final int MENU_CMD_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CMD_PLAY = 14;
    private static final int MENU_CMD_STREAM = 15;
    private static final int MENU_CMD_PAUSE = 16;
    private static final int MENU_CMD_STOP = 17;
    private static final int MENU_CMD_MARK_COMPLETE = 18;
    private static final int MENU_CMD_DELETE_DOWNLOAD = 19;

    private static boolean firstRun = true;

    /**
     * Last text given to setTrackTitle; saved under STATUS_TEXT so the title line survives
     * recreation, and compared with the no_track string so that message is not blanked on stop.
     */
    private String statusText;
    /**
     * Track whose details are being looked up; non-null means a lookup is pending. It is saved as
     * a parcelable, so after recreation onCreate treats the track info dialog as still in
     * progress.
     */
    AudioItem pendingAudioItem;
    /**
     * Lookup task now running; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when the result arrives in showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a live stream's uri by isDifferentFromLastBad; when they are equal,
     * onPrepareDialog skips the stream query and shows empty info. Declared volatile so a write
     * made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Gate the ringtone, notification and alarm entries of the long-press menu;
     * onContextItemSelected checks the same flags again before acting, so a menu built earlier
     * cannot bypass them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // show the Share menu item
    private boolean showShareItem = true;
    // offer sharing in the long-click context menu
    private boolean shareAllowed = true;

    /** Set to true if the playlist in the app has an expand step */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate, and cleared again after use in onServiceConnected and
     * refreshPlaylistView so the first track is started at most once.
     */
    private boolean autoPlayFirst;			//!< true if first track should be autoplayed at startup
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls during a
     * configuration change, and cleared at the next onPause.
     */
    private boolean retainingInstance;

    // controls
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Primary swatch color, applied as the background of the music_controls layout.
     */
    private int toolbarSwatchColor;

    /**
     * Expected to be non-null after onCreate: playTrack, onServiceConnected, onClick and the
     * receivers call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // audio service
    private AudioService audioService;
    /**
     * bindRequested covers the time between bindService and onServiceConnected, so a second
     * onStart in that gap does not bind again; onStop unbinds when either flag is set, since a
     * bind request must be undone even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Ringtone request carried across the permission prompt and the write-settings screen; -1 in
     * either field means none is pending, and onActivityResult acts only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver setRingtoneReceiver;

    // audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService until onServiceConnected sets it again; onStop unbinds only
     * when it is true.
     */
    private boolean audioCacheBound;

    // playlist manager service
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; while null, showRefreshAction records
     * the request in startProgressWhenReady instead of expanding the item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when progress was requested before the menu existed; onCreateOptionsMenu then shows it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set whenever the bundled playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Background pass started after the cache service connects; cancelled and dropped in onStop.
     */
    private Shoutcastradio_1607946532_eb4bde33a9.CacheSyncTask cacheSyncTask;

    private TrackInfoHolder pendingDialogHolder;
    /**
     * The track info dialog's content: filled in showTrackInfo, drawn in onPrepareDialog and saved
     * with the instance state, so the dialog can be rebuilt with the same text after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState only while the
     * dialog shows and re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The activity's copy of the list. onServiceConnected may replace it with the service's object
     * when both are the same playlist, and PlaylistManagerReceiver replaces it on each load or
     * expansion.
     */
    Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;

    // Station brand id
    int brandId = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Made once and reused, so a second message from showToast replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * These start values stay only when applyToolbarColor is called with -1 and finds no toolbar
     * theme; in every other case it overwrites both fields.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Toggled on each tick of blinkTask to flash the time text while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Made on the thread that builds the activity, so runnables posted to it from task callbacks
     * run on the main thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Index from the "AutoPlayTrack" extra on a fresh start only; -1 means none, and it is reset
     * to -1 once a play attempt is made.
     */
    private int autoPlayTrack = -1;

    /**
     * Lowercases the category and appends a suffix, so "Radio" gives "radio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * After the base class's delayed load, fills the content ad slot of this layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1607946532_eb4bde33a9_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the screen in a fixed order: controls stub, button and seek listeners, the list,
     * saved state, then the playlist. Saved state must be read before the playlist branch, because
     * showingTrackInfo and the pending lookup decide the load age. The playlist then comes from
     * one of three routes: a PlaylistManager load when expandable and the manager is idle, a
     * direct build from resource arrays when not expandable, or nothing yet when the manager is
     * busy, in which case a later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1607946532_eb4bde33a9_activity_title);

        // The stub is swapped for the radio_controls layout; when the layout has no stub, the
        // controls are looked up directly below.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout instead
            // of the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            // If no controls, hide the stub
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // setup the audio panel view
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each button is looked up only if not already held, and the listener is set only when the
        // view exists, so layouts without a given button still work.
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
        // The seek listener reaches the service only while this playlist is in it; see
        // seekListener.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not alter the list's own size, so the list skips a full relayout when the
        // adapter is notified.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station index is only filled in when still -1, so a value set before this point is
        // kept.
        if (brandId == -1) {
            brandId = StationNames.getDefaultIndex(this);
        }

        boolean restoreTrackInfo = false;
        // restoreTrackInfo becomes true when the dialog was showing or a lookup was pending;
        // either case makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            restoreTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoreTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingAudioItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // setTrackTitle also writes statusText, so the restored text is kept for the next
            // save.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // check for intent
        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not start the requested track a second
        // time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is idle the playlist is started here; when it is busy loading or
        // expanding, the receiver registered in onStart delivers the result.
        if (!Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the bundled playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1607946532_eb4bde33a9_track_types, R.array.Shoutcastradio_1607946532_eb4bde33a9_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a maximum age of 0 when track info is being restored; otherwise one day,
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, the same span onRestart passes as
                // DateUtils.DAY_IN_MILLIS.
                long maxAge = showingTrackInfo || restoreTrackInfo ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the list is built at once from the four resource arrays,
                // with the saved shuffle mode, repeat off and this class as owner, and shown
                // without waiting for any service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1607946532_eb4bde33a9/radio_playlist_63";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Shoutcastradio_1607946532_eb4bde33a9_track_files,
                        R.array.Shoutcastradio_1607946532_eb4bde33a9_track_titles,
                        R.array.Shoutcastradio_1607946532_eb4bde33a9_track_descriptions,
                        R.array.Shoutcastradio_1607946532_eb4bde33a9_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A busy manager on a fresh start: the flags are worked out here; after recreation
            // they already came from the bundle and are left as saved.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Shoutcastradio_1607946532_eb4bde33a9_track_types, R.array.Shoutcastradio_1607946532_eb4bde33a9_track_files);
            }

            // show the progress bar if an expansion is needed
            if (Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.isExpanding(this)) {
                // Only an expansion shows the refresh progress; a plain load in progress does not.
                showRefreshAction();
            }
        }

        // handle audio using MUSIC stream (and not ringtone) if user presses volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad loading
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Initialize the toolbar color (for non-swatch colors)
        applyToolbarColor(-1);
    }

    /**
     * Supplies the layout the base class inflates; the ids looked up in onCreate come from this
     * layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity's market key.
        return parentReachability.isReachable(this, MARKET);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A primary of -1 means no swatch color, so the controls background is left alone; the accent
     * goes to applyToolbarColor, which treats -1 as a request for the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * Works out toolbarColor from the argument: -1 with a toolbar theme gives that theme's text
     * color, -1 with no theme leaves the field unchanged, and any other value is used directly.
     * The accent is then derived from the toolbar theme with toolbarColor as its fallback, and
     * toolbarColor alone tints the play, pause and stop icons and the title and time texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        // Without a toolbar theme the accent simply equals toolbarColor.
        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(toolbarColor);

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Keeps the refresh item only when needRefreshAction is set. If showRefreshAction ran before
     * the menu existed, startProgressWhenReady is true and the progress is started here, now that
     * refreshMenuItem is no longer null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // inflate the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is shown it is pinned to the toolbar with a share icon; otherwise the item
        // is removed from the inflated menu.
        if (showShareItem) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater so it can add its own items to the same menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds a share line for one item. With a title, the non-empty artist, album and year are
     * added in brackets, comma separated: title "Song", artist "Band", empty album and year "1999"
     * give "Song (Band, 1999)". A shareable uri is appended after a space. With no title the uri
     * alone is used, and with neither the result is the empty string, not a formatted "listening
     * to" line.
     */
    private String getListeningToText(AudioItem item) {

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
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // append the address for shareable items
                if (item.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // Empty text stays empty so callers can detect it and fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Repeat items act only when a playlist exists; the shuffle items leave handled false, so they
     * are also passed to the base class after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Share text is chosen in order: the service's now-playing text (unless it is the
            // no_track string) plus its current shareable uri; else the local playlist's current
            // item via getListeningToText; else the station name for brandId.
            case R.id.share:

                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = getListeningToText(audioItem);
                    }
                }

                if (shareText.length() == 0) {
                    // Fall back to the station name
                    String title = StationNames.getName(this, brandId);
                    shareText = getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // Sends the service's own stop action to its class, so the service handles it as a
            // started command.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves the list position first so refreshPlaylistView can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1607946532_eb4bde33a9");
                handled = true;
                break;

            // Always answers with a toast and reports the item as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service, the local list and the REPEAT_MODE preference;
     * PlaylistManagerReceiver reads that preference back on every reload, so the mode survives a
     * new playlist. commit writes synchronously before returning. An empty or null toast text
     * shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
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
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service has no shuffle setter here, so the mode reaches it by writing into the service's
     * playlist object. The PLAYLIST_MODE preference written below is what getShuffleMode returns
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Saves the scroll position and playlist state on every pause, and ends the retained-instance
     * window opened by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Marks that a configuration change is retaining state; nothing extra is added to the retained
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending lookup item is only written when present, so a missing key reads back as null.
     * The dialog scroll is captured from the live view only while the dialog shows; otherwise the
     * last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingAudioItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each bind and registration here is mirrored in onStop, and each guard field (bindRequested,
     * audioCacheBound, the receiver fields) stops a second bind or registration if onStart runs
     * again without an onStop.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The START action carries the player type so the service is set up for this
                // screen when BIND_AUTO_CREATE creates it.
                Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
                // bind the audio service
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!audioCacheBound) {
            // bindService returns whether the bind was accepted; that result becomes the flag so
            // onStop unbinds only a bind that happened.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are local broadcast receivers, so only broadcasts sent inside this app through
        // LocalBroadcastManager reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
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

        // Register for playlist manager notifications
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the audio service connects; onServiceConnected calls it again once
        // the service is available.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * releases in turn the cache task, both service bindings and the three receivers, and stops
     * the timed views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancel background cache sync
        if (cacheSyncTask != null) {
            // Cancelled before the cache unbind so the task stops its loop at the next isCancelled
            // check instead of reading a service that is going away.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }

        // Unbinds even when only a request was made, because bindService was still called in that
        // case.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Stops the one-second progress updates that were posted on the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressTask);
        }
        stopBlinking();

        // Clearing the cached title view makes updatePlaybackUi and playTrack treat the title as
        // not yet shown, so the next update refreshes it.
        trackTitleView = null;

        seekBar = null;

        // Also clears startProgressWhenReady, so a stale progress request is not replayed when the
        // menu is rebuilt.
        hideRefreshAction();
    }

    /**
     * Cancels a lookup still in progress so its result does not open a dialog on a finished
     * activity.
     */
    @Override
    public void onDestroy() {

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * True when the service holds this same playlist, whether or not audio is currently playing;
     * most UI updates and receiver work depend on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist object is handed over through a static setter before the SAVE intent is
     * started, so the manager finds it when the command is processed.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.action.SAVE", null,
                this, Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607946532_eb4bde33a9_playlist.json");

        Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connect, takes the service from the binder's reference, redraws the panel, then
     * reconciles playlists: an empty service is given the activity's list, and a service holding
     * the same playlist gives its own object to the activity and adapter so both share one current
     * index and state. A pending autoplay runs after that.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused service connecting to this screen starts the time text blinking, matching
            // what the Paused broadcast does.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // ensure that the playlist in the
            // service is the same as the one in the activity
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If there is no service playlist, copy from the
                // activity to the service
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Autoplay is turned off whenever the playlist is handed over, so the service
                    // does not start on its own.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                } else {
                    // A different playlist in the service is left alone, so another screen's
                    // playback is not disturbed.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // update our copy of the playlist with the service copy
                        playlist = servicePlaylist;
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The requested index takes precedence over playing the first track, and both
                // flags are cleared so neither fires again on a later connect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    // Reset so we don't retrigger
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays set until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, switches and merges the cache files and only then starts CacheSyncTask, so the
     * task reads entries after both calls have run.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // called when connection to the service succeeded
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            // initialize the audio cache service
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1607946532_eb4bde33a9_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1607946532_eb4bde33a9.this;
            cacheSyncTask.execute();
        }

        // A lost connection clears the bound flag and the pending dialog holder; onStop skips
        // unbinding a cache service that is no longer bound.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            pendingDialogHolder = null;
        }
    };

    /**
     * May be reached from a task callback, so all dialog work is posted to the main handler. The
     * task and pending item are cleared at once so a state save in between does not restart the
     * lookup.
     */
    // The steps of showing a file's tags, called by Shoutcastradio_1607946532_eb4bde33a9_TrackInfoCallback and Shoutcastradio_1607946532_eb4bde33a9_ShowTrackInfoTask.
    void onTrackInfoLookupDone() {
        // Clears the running task so a cancel or destroy does not act on a finished lookup.
        currentTask = null;
    }

    /**
     * Resets the saved scroll so new info opens at the top.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Dropping the pending item means a state save from here on does not restart the lookup after
     * recreation.
     */
    void prepareTrackInfoDialog() {
        pendingAudioItem = null;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the main handler, so
     * it may be called from a task callback.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        currentTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // recreates it and onPrepareDialog runs afresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Any stream info other than the shared empty instance adds the current song
                    // and server status.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String property = System.getProperty("line.separator");

                        // With a song title the dialog title becomes two lines apart: station
                        // "Station X" and song "Y" give "Station X", a blank line, then "Y"; an
                        // empty song title leaves the item title alone.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + property + property + streamInfo.getSongTitle() : audioItem.title;

                        // A non-zero status reads as online; current and unique listeners share
                        // one line, then peak listeners, max listeners and bitrate follow on lines
                        // of their own.
                        shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + property + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + property + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + property + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + property + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // Artist, album and year are cleared every time, so onPrepareDialog hides
                    // those sections for this kind of lookup.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * The framework creates each dialog once and keeps it until removeDialog; the track info
     * content is filled in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both the OK button and cancelling clear the flag, so a later
                                // save does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog stands for the lookup; cancelling it stops that
                // lookup.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only acts while a task is running; once the result has arrived the task
                        // is null and cancelling does nothing here.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingAudioItem = null;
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
     * Runs on each showDialog. For the info dialog it fills the title and shows each of the
     * artist, album, year, server and description sections only when its text is non-empty. For
     * the progress dialog it starts the lookup for pendingAudioItem: a stream query for live
     * streams, an asset read for bundled files, or a remote read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Skipped when the flag is off, so a cached dialog is not refilled with stale text.
            if (showingTrackInfo && trackInfoView != null) {
                // update the title view
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title is shown as the track_has_no_title string.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }
                {
                    // Each section has a heading, a divider line and a text; all three are shown
                    // together for non-empty text and hidden with GONE otherwise, so an empty
                    // section takes no space.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                }

                // Update the year
                {
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                }

                // Update the Shoutcast server status
                {
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                }

                // Update the description
                {
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new description has
                                // been laid out; before that the scroll view has no height to
                                // scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // The lookup starts here rather than at the menu click, so a progress dialog restored
            // after recreation starts the lookup again for the saved item.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                // Live streams are queried for server info only when their uri differs from
                // lastBadHtml; an equal uri, or a null one, goes straight to the "no metadata"
                // result.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        // A failed query keeps the page in lastBadHtml and still shows the
                        // dialog, with empty info (Shoutcastradio_1607946532_eb4bde33a9_DownloadListener).
                        StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1607946532_eb4bde33a9_DownloadListener(this, audioItem));
                        // The task is stored before it starts so a cancel of the progress dialog
                        // can reach it.
                        currentTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Use the "No metadata" message
                    showTrackInfo(audioItem, StreamInfo.empty());
                    // Returns so the non-stream branch below is not also started for this item.
                    return;
                }

                // Non-stream items use one callback for both the asset and the remote task.
                pendingAudioItem = audioItem;
                TrackInfoCallback listener = new Shoutcastradio_1607946532_eb4bde33a9_TrackInfoCallback(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try {
                        // Asset paths are folder-relative: folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3"; a null or empty folder leaves "a.mp3". Without a playlist
                        // the default audio folder is used.
                        String path = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        if (folder != null && !"".equals(folder))
                            path = folder + "/" + path;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and empty
                        // info is shown through the handler instead of leaving the progress dialog
                        // up.
                        e.printStackTrace();
                        currentTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                    currentTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
                return;
            }

            // No pending item means nothing to look up, so the progress dialog is removed on the
            // next main-thread turn.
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

    /**
     * Sets the local current index, reads the item from the adapter, hands the whole playlist to
     * the service and sends its play action with the index. Nothing is sent when the adapter or
     * service is missing. When the service is not bound yet it is bound with the same intent, and
     * onServiceConnected then redraws the panel.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view lets the next updatePlaybackUi put the new track's
            // title in place.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The same preference file holds REPEAT_MODE and PLAYLIST_MODE, read by getShuffleMode and
     * PlaylistManagerReceiver.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, and
     * callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int typeResId;
        switch (type) {

            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(typeResId);
    }

    /**
     * Negative positions are ignored; any other row starts that track and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607946532_eb4bde33a9");
    }

    /**
     * Only valid positions get a menu. Every entry uses the row position as its item id and the
     * command as its group id, which is how onContextItemSelected decodes it.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(MENU_CMD_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Are the ringtone functions enabled?
            if (ringtoneAllowed && hasPhoneRadio()) {
                // The ringtone entry also needs a phone radio, since a device without one has no
                // ringtone to set.
                contextMenu.add(RINGTONE_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(NOTIFICATION_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(ALARM_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(MENU_CMD_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the request first, because the system settings screen returns only a request code;
     * onActivityResult reads the stored values. Any answer other than OK, or a cancel, drops the
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app directly.
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Returning from the settings screen continues a stored request only if the permission is now
     * held; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQ_CODE_WRITE_SETTINGS:

                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        handleRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code picks the sound type, and the track comes from pendingTrackIndex stored by
     * handleRingtonePermission. A denied or empty result does nothing, and the pending request is
     * cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then either acts at once when storage permission is held or asks for it,
     * first showing a rationale dialog if the system asks for one. When asking, the work continues
     * later in onRequestPermissionsResult, and the pending values are left in place for it.
     */
    private void handleRingtonePermission(int permissionRequest, int trackIndex) {

        pendingRequestCode = permissionRequest;
        pendingTrackIndex = trackIndex;

        boolean allowed = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            allowed = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The stored request code is used as the permission request code, so
                            // onRequestPermissionsResult can tell the sound type apart.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission
                                ActivityCompat.requestPermissions(Shoutcastradio_1607946532_eb4bde33a9.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Ask for permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        }

        // Only reached synchronously when permission was already granted; the pending values are
        // cleared because no prompt will complete them.
        if (allowed) {
            switch (permissionRequest) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, the index is invalid, the item is
     * a live stream, or a ringtone is asked for on a device without a phone radio. Otherwise
     * SetRingtoneService gets the item, its folder and the type, and reports back through
     * broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int position, int type) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Item ids carry row positions, so -1 marks an item not added by onCreateContextMenu and goes
     * to the base class. Every handled command returns true; unknown groups fall through to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int type = menuItem.getGroupId();
        switch (type) {
            case MENU_CMD_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // The lookup item is set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to start the lookup.
                        pendingAudioItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // A message that comes out empty falls back to the station name, as the options-menu
            // share does.
            case MENU_CMD_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareMessage = getListeningToText(audioItem);
                            if (shareMessage.length() == 0) {
                                // Fall back to the station name
                                String shareTitle = StationNames.getName(this, brandId);
                                shareMessage = getString(R.string.listening_to, shareTitle);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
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

            case RINGTONE_PERMISSION_REQUEST:
                // Ringtone, notification and alarm requests first need the right to write system
                // settings; without it the user is sent to the settings screen and the request
                // resumes in onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(ALARM_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                    }
                }
                break;

            case MENU_CMD_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items are queued; with the service bound the
                    // call is direct, otherwise a DOWNLOAD intent starts the cache service without
                    // autoplay.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_CMD_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem!= null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case MENU_CMD_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Builds a play intent for this track, wraps it and a playlist-load intent in
            // PendingIntents, and gives them to the cache service's download with autoplay, either
            // by direct call or through a DOWNLOAD intent. Each PendingIntent gets a fresh request
            // code because matching ignores extras; with flags of 0 a reused code could return an
            // earlier intent carrying another track's index.
            case MENU_CMD_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // The local copy keeps the playlist id in the intent tied to the list as
                        // it was when the download was asked for.
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
                        if (playlist != null) {
                            audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }

                        Intent loadIntent = Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.buildLoadIntent(this, "Shoutcastradio_1607946532_eb4bde33a9_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607946532_eb4bde33a9");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_CMD_PLAY:
            case MENU_CMD_STREAM:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607946532_eb4bde33a9");
                break;

            // Pause and stop act only on the row that is current in the playlist the service is
            // playing; other rows are ignored.
            case MENU_CMD_PAUSE:
                if (audioService != null) {
                    if (playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_CMD_STOP:
                if (audioService != null) {
                    if (playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Marking complete stops playback when the row is the playing track, then sets its
            // stored progress to 0; a row not playing only has its progress reset. The list is
            // redrawn only when something changed.
            case MENU_CMD_MARK_COMPLETE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AUDIO_PLAYER_TYPE;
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

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Coming back to an expandable list refreshes ads and then follows the manager's stored
     * status: an expanded playlist is expanded again, a saved one is loaded if under a day old;
     * other statuses leave the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // handle click of the controls
    @Override
    public void onClick(View view) {

        // Play hands the playlist to the service and starts at the local current index, or 0
        // without a playlist. Previous and next go through the service when it plays this
        // playlist, otherwise they move only the local index and redraw the list.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // start playing the playlist now
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607946532_eb4bde33a9");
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
                // if our playlist is in the service, handle this request there, otherwise move in the local playlist
                if (isPlaylistPlaying()) {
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // if our playlist is in the service, handle this request there, otherwise move in the local playlist
                if (isPlaylistPlaying()) {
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows the new state as a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing
                // playlist or mode counts as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int firstVisibleIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's state and current index when a playlist exists. These go to this activity's own
     * preferences, not the shared audio ones.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll. A pending autoplay runs only when the service is stopped, or paused on a different
     * playlist, so playback already under way is not replaced. The requested index is cleared even
     * when it was not played, and the first-track flag is cleared after either case.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // create and set the playlist adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1607946532_eb4bde33a9));
        } else {
            // update the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore the state of the list
        restoreListPosition();

        // autoplay the requested or first track if needed
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
                    playTrack(autoPlayTrack);
                }
                // Reset so we don't retrigger
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
                    playTrack(0);
                }
            } else {
                // Returns early when no autoplay is pending, so autoPlayFirst is not touched.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The maximum age is passed to the manager in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.action.LOAD", null,
                this, Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607946532_eb4bde33a9_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Gives the manager an empty playlist carrying this screen's name, modes and owner, plus the
     * resource ids of the files, titles, descriptions and types to fill it from.
     * SAVE_AFTER_EXPANDING asks the manager to save the result, which is why the EXPANDED branch
     * of the receiver does not call savePlaylist. Progress is shown straight away.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1607946532_eb4bde33a9/radio_playlist_63";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = builder.build();
        Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.setPlaylist(emptyPlaylist);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1607946532_eb4bde33a9_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1607946532_eb4bde33a9_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1607946532_eb4bde33a9_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1607946532_eb4bde33a9_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607946532_eb4bde33a9_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /** Hands the new playlist to the service, keeping the service's current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new list is handed over directly. When called from
        // PlaylistManagerReceiver the playlist field already refers to newPlaylist, so the matches
        // test compares the service copy with the new list itself.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service holding a different playlist keeps it; the new list is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played;
                    // otherwise the playing item is found in the new list by equality, then by
                    // uri, and left unset when not found or when nothing is playing.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                // Look up the track by its address
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state so rows show the right state
                // once it is attached.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
        }
    }

    /**
     * Below Android 6.0 there is no separate write-settings permission, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * The saved preference comes first; without one the local playlist's mode is used, then the
     * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Puts the seek bar at 0 and the time at "0:00", looking the bar up again if onStop cleared
     * it.
     */
    private void resetSeekBar() {

        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void setTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The text is stored even when the view is missing, so it is still saved and can be shown
     * later.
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

    /**
     * Null or empty messages are ignored.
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
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu starts it.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // start once the menu item exists
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the progress view if shown and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The time text flashes by way of blinkTask's runnable, which swaps its visibility.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Visibility is set back to VISIBLE because the blink may have stopped on its invisible phase.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A null uri counts as not different, so it never starts a stream query.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes set the title,
     * buttons, blinking and seek bar for Preparing, Stopped, Playing and Paused, then redraw the
     * rows; position changes move the bar and time; text changes set the title; errors put the
     * message in the title. TRACK_CHANGED is received but no branch acts on it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // don't do anything unless the playlist is playing
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws on
                // any other value.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // clear the time and enable the pause button
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows the no_track string, so
                        // that message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and flashes the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Update the current playback state in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show per-track playback state, so every state change redraws the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text updates even when the seek bar is missing.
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
                // An empty text becomes the no_track string; while stopped, a real title is
                // blanked unless the no_track string is already shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    //!< don't show the title when in a stopped state
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a missing message leaves it alone.
                String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR broadcasts from SetRingtoneService and takes no action
     * on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ringtone results need no handling here
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Acts only when the service plays this playlist. The title is set only when the title view is
     * not cached, which is why playTrack and onStop clear that field. While playing, the
     * one-second progress task is restarted after removing any earlier copy, so only one chain of
     * updates runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 shows as "0:00".
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressTask);
                        timeCurrentView.postDelayed(progressTask, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playing state counts only when the service holds this playlist; otherwise play is shown
     * and pause hidden. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick flips the time text between visible and invisible, so two ticks make one flash.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {

            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // Returning null while another playlist plays keeps the seek bar from moving that
            // playback.
            return isPlaylistPlaying() ? audioService : null;
        }
    };

    /**
     * Polls the service position and reschedules itself every 1000 ms while playing, on the seek
     * bar when present or else on the time text; it stops rescheduling once playback is no longer
     * playing.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {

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
                        seekBar.postDelayed(progressTask, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTask, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache entries with the playlist on a worker thread: entries marked cached
     * whose file is gone are unmarked, DOWNLOADED entries are marked cached or reset to NONE by
     * whether the file exists, queued items are queued again on Wi-Fi, and rows not playing lose a
     * PLAYING or STREAMING state. The current track's state is then set from the service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Set by the creator before execute; doInBackground reads its playlist and service fields
         * from the worker thread.
         */
        Shoutcastradio_1607946532_eb4bde33a9 activity;

        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean changed = false;
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (currentPlaylist != null && cacheService != null) {
                // Queued items are re-queued only on Wi-Fi.
                boolean canAutoDownload = NetworkState.isWifi();

                final AudioService service = activity.audioService;
                if (service != null) {
                    // Without an active playlist the current track is the empty item, so no row
                    // counts as current and any playing state on a row is stopped.
                    boolean playlistActive = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentTrack = playlistActive ? service.getCurrentItem() : AudioItem.empty();
                    int numTracks = currentPlaylist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String serverPath = item.uri;

                            boolean isCurrentTrack = item.matches(currentTrack);
                            // Check conditions based on whether the item is cached or not
                            if (cacheService.contains(serverPath)) {
                                CacheItem cacheItem = cacheService.getCacheItem(serverPath);
                                // A file name that is null, empty or missing on disk counts as a
                                // missing file.
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setCached(serverPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        cacheService.setCached(serverPath, true); // still available
                                    } else {
                                        cacheService.setState(serverPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state used below is the one read before the changes above
                                // were made.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Check download queue status
                                if (canAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Live streams and items that are not downloadable are never
                                    // queued.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrentTrack)) {
                                    // A row left in a playing state while it is not the service's
                                    // current track is reset to STOPPED.
                                    cacheService.setState(serverPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Playing maps to STREAMING or PLAYING by whether the service streams;
                            // paused maps to PAUSED.
                            if (playlistActive) {
                                if (isCurrentTrack) {
                                    CacheItem.CacheState state;
                                    if (service.isPlaying()) {
                                        state = service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    } else if (service.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                    } else {
                                        // A stopped service leaves the current row's state as it
                                        // was.
                                        continue;
                                    }
                                    cacheService.setState(serverPath, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; queue and playing states
                    // are left as they are.
                    int numTracks = currentPlaylist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String serverPath = item.uri;
                            if (cacheService.contains(serverPath)) {
                                CacheItem cacheItem = cacheService.getCacheItem(serverPath);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setCached(serverPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        cacheService.setCached(serverPath, true); // still available
                                    } else {
                                        cacheService.setState(serverPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass changed at least one entry and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changes) {

            if (isCancelled()) {
                return;
            }
            if (!changes) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Loaded and expanded lists replace the activity's list, take the saved repeat mode and the
     * current shuffle mode, are synced to the service and shown; a load also saves the list again.
     * A failed load starts an expansion. Saves need no action, and an ERROR broadcast hides the
     * progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old list; false without a service.
                boolean playPausedServiceAfterUpdatingPlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                // Repeat is set to the saved mode, else OFF, on every reload and shuffle comes from
                // getShuffleMode(); any mode stored in the loaded file is overwritten.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager passes the list through a static getter, not the intent; a null list
                // leaves the screen unchanged.
                Playlist newPlaylist = Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only the load branch saves here; the expand branch relies on
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // Attaches the new list again after syncServicePlaylist, so the service ends
                    // up with the new object whenever it held no list or one that the old list
                    // counted as the same.
                    if (playPausedServiceAfterUpdatingPlaylist) {
                        // attach the new copy in the service to play
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }

                    updatePlaybackUi();

                    // A service already paused on this list starts the blink, as it would on a
                    // Paused broadcast.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist and then show indeterminate progress when it is being read
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the list is not saved here and the progress
                // indicator is hidden afterwards, whether or not a list arrived.
                boolean playPausedServiceAfterUpdatingPlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playPausedServiceAfterUpdatingPlaylist) {
                        // attach the new copy in the service to play
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                }
                // hide the progress message
                hideRefreshAction();
            } else if (!"com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra must be a PlaylistStatus constant name; valueOf throws on
                    // any other value.
                    String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                // On error, hide the progress indicator
                                hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when primary external storage reports MEDIA_MOUNTED, so read-only or absent
     * storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
