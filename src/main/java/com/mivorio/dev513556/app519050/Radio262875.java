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
 * Serves as the click listener for the player buttons and as both listeners PlaylistAdapter needs,
 * so updateAdapter passes this activity three times when it creates the adapter. Row taps arrive
 * in onItemClick and long presses in onCreateContextMenu, each with the row index. The chosen
 * context entry comes back later to onContextItemSelected.
 */
public class Radio262875 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO shows a spinner and, from onPrepareDialog, starts the fetch for
     * trackInfoItem. When the fetch finishes, DIALOG_TRACK_INFO replaces the spinner.
     */
    protected final static int DIALOG_TRACK_INFO = 2;
    protected final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateContextMenu adds each entry with one of these as its group
     * and the track index as its item id, and onContextItemSelected switches on the group and
     * reads the index back from the item id. Some values equal the REQUEST_ codes below, but the
     * two sets are used in separate switches.
     */
    private final static int CONTEXT_RINGTONE = 1;
    private final static int CONTEXT_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_ALARM_SOUND = 3;
    private final static int CONTEXT_SHARE = 4;
    private final static int CONTEXT_PLAY_TRACK_IN_QUEUE = 14;
    private final static int CONTEXT_PLAY_TRACK = 15;
    private final static int CONTEXT_DOWNLOAD = 11;
    private final static int CONTEXT_DOWNLOAD_ONLY = 12;
    private final static int CONTEXT_DELETE_DOWNLOAD = 19;
    private final static int CONTEXT_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_PAUSE_TRACK = 16;
    private final static int CONTEXT_STOP_TRACK = 17;
    private final static int CONTEXT_REMOVE_TRACK_FROM_QUEUE = 18;

    private final static int CONTEXT_TRACK_INFO = 6;

    /**
     * Codes 1 to 3 serve as runtime permission request codes and as the selector that
     * requestRingtone and onRequestPermissionsResult turn into a RingtoneManager type.
     * REQUEST_WRITE_SETTINGS tags the return from the system write-settings screen in
     * onActivityResult.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ALARM_SOUND = 3;
    private final static int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRunPending = true;
    private int toolbarColor;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the activity, which is the main thread. showTrackInfo and onPrepareDialog post their dialog
     * changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared in each onPause.
     */
    private boolean retainingInstance;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager service.
     * It then selects loading in onCreate, reloading or re-expanding in onRestart, and saving in
     * onStop. It is kept across recreation under the PlaylistIsExpandable state key.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next service connection or updateAdapter call starts track 0, unless a pending
     * autoPlayTrack takes precedence. Both paths clear it after use.
     */
    private boolean resumeFromStart;

    /**
     * Track info state. trackInfoItem is the item whose info is being fetched; it is saved as
     * GettingTrackInfo so a recreated activity can show the spinner again. The strings below are
     * what DIALOG_TRACK_INFO displays. They also go through the saved state, so a recreated
     * activity can fill the dialog again without a new fetch.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog is dismissed by OK or cancel.
     * onSaveInstanceState reads the dialog's scroll offset only while this is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Compared against item uris by isNewBadHtml. Declared volatile so that a write from another
     * thread becomes visible to the main thread without locking.
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Looked up lazily in onCreate and updatePlayControls; while a lookup returns null, that
     * button is left unset and its updates are skipped.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * layoutManager gives saveScroll the first fully visible row and lets restoreScroll jump back
     * to it after the adapter changes.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the material theme.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Negative one marks no station chosen. onCreate replaces it with StationNames' default index,
     * whose name is the last fallback in the share text.
     */
    int stationId = -1;

    /**
     * Hold a ringtone request across the permission prompts. permissionRequestCode is the request
     * code; pendingRingtoneType, despite its name, holds the track index passed to requestRingtone
     * or requestWriteSettings. Negative one in either means nothing is pending. The handlers for
     * granted, denied and cancelled requests reset both.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * One Toast is kept and its text replaced, so a quick series of shuffle or repeat messages
     * updates a single toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Tint for the player icons and text, and an accent derived from it; applyToolbarColor
     * overwrites both starting values from the theme or the toolbar swatch.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Non-null only while the options menu contains the refresh item; startProgressAction and
     * stopProgressAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressActionPending records a progress request made before the menu existed, so
     * onCreateOptionsMenu can replay it. refreshNeeded decides whether the refresh item stays in
     * the menu. Both values go through the saved state.
     */
    private boolean progressActionPending;
    private boolean refreshNeeded;

    /**
     * serviceConnected becomes true in onServiceConnected; serviceBinding becomes true as soon as
     * bindService is called. onStart binds only when both are false. onStop unbinds if either is
     * set, then clears both.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Switches for the context menu entries. onContextItemSelected checks them again, so an entry
     * added while a switch was on does nothing once it is off.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Next visibility that blinkRunnable applies to the time text; it flips on each run.
     */
    private boolean blinkVisible = false;

    /**
     * The list the adapter shows. After a connection or a load it may be the same object the
     * service holds, so index and mode changes made here also reach the service.
     */
    private Playlist playlist;

    /**
     * Taken from the binders' serviceRef in the connection callbacks. audioCacheService is cleared
     * in onStop and audioService in onDestroy, and each is null until its connection completes.
     */
    private AudioCacheService audioCacheService;

    private AudioService audioService;

    /**
     * Set from bindService's return value in onStart and again in the connection callbacks; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;

    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and nulled in onStop, so each start has one registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * cacheSyncTask is cancelled and dropped in onStop; cacheTask is dropped when the cache
     * service disconnects.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoHolder cacheTask;

    private LocalBroadcastManager broadcastManager;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it as StatusText and onCreate can put it back.
     */
    private String statusText;

    /**
     * Screen rotation captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. Whichever runs
     * first consumes it: onServiceConnected, or an updateAdapter call made while the service is
     * bound.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService once binding completes, shows its state, and reconciles its
     * playlist with the one this activity built or loaded.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast requires the service to return a ServiceBinder in this process.
            // serviceRef.get() can still yield null, and the checks below allow for that.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceConnected = true;

            // The refresh runs first, but it changes the controls only when the service already
            // holds this activity's list.
            refreshPlayerUi();

            // A paused track on this list brings back the blinking time text that onStop ended.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases. A service with no playlist takes this one without autoplay. A service
            // already holding the same playlist keeps its instance, and the activity and adapter
            // switch to it. A service playing a different list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // After the switch, later index and mode changes made here act on the very
                    // list the service plays.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested by the launch intent wins over resumeFromStart. Because
                // serviceConnected is already true, playTrack refreshes the UI instead of binding
                // again. Example: AutoPlayTrack 2 plays index 2 and resets the field to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                } else if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };

    /**
     * Receives the AudioCacheService and calls switchCache and then mergeCache on it, in that
     * order, on every connection.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            // cacheBound is also set here because a reconnection after a lost connection arrives
            // without onStart running again.
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio262875_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A lost connection clears cacheBound so the next onStart binds again, and drops
            // cacheTask.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Reloads the content ad into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds an OK/Cancel dialog. Both buttons share one listener, which must tell them apart by
     * its which argument: BUTTON_POSITIVE versus anything else. cancelListener handles back
     * presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Supplies audio_main as this activity's layout.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Builds the screen and chooses how to get the playlist. The control stub is inflated before
     * the buttons and seek bar are looked up, so findViewById can reach views from the inflated
     * layout. Saved state is read before the playlist decision because a restored info dialog
     * changes the age that loadPlaylist is given.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio262875_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id from the inflated layout's own root instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        //initialize player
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
        // Only the listener is attached here; the seekBar field itself is set in onStart and
        // cleared in onStop.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change. This relies
        // on adapter changes never altering the view's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True when the saved state shows that the info dialog was open or an info fetch was
        // running. Either case makes loadPlaylist use a maximum age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start. On recreation autoPlayTrack keeps its -1,
        // so rotating the screen does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeFromStart = false;
        // When the manager is already busy, no load is requested here. A fresh start only computes
        // the expandable flag, which also becomes refreshNeeded; a recreation keeps the restored
        // flags. An ongoing expansion shows the progress action, and the finished list arrives
        // later through PlaylistManagerReceiver, which onStart registers.
        if (Radio262875_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this,
                        R.array.Radio262875_track_types, R.array.Radio262875_track_files);
            }

            if (Radio262875_PlaylistManager.isExpanding(this)) {
                startProgressAction();
            }
        } else {
            // Idle manager: an expandable list is loaded from its JSON file with a maximum age,
            // while a plain list is built at once from the four resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio262875_track_types, R.array.Radio262875_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 0 while a track info dialog is being restored, otherwise one day: 24 × 60 × 60 ×
                // 1000 = 86,400,000 ms.
                long maxAgeMillis = showingTrackInfo || restoringTrackInfo
                        ? 0
                        : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // The name, source and modes match those used by refreshPlaylist. Repeat starts
                // OFF here. For an expandable list, PlaylistManagerReceiver later replaces both
                // modes with the stored preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio262875/radio_playlist_34";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio262875_track_files,
                        R.array.Radio262875_track_titles,
                        R.array.Radio262875_track_descriptions,
                        R.array.Radio262875_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to use the theme's toolbar text colour until the swatch
        // arrives in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog is called.
     * onPrepareDialog fills in the content each time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can reach its children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open.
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
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running fetch and clears trackInfoItem, so a
                // recreation does not restart it. The dialog is removed so the next request builds
                // it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    //BEGIN menu stuff

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the action bar with its icon when shareMenuVisible; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when refreshNeeded, and its reference is kept for the
        // progress action. If a progress request came before the menu existed, startProgressAction
        // now finds the item, expands it and clears the pending flag.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                startProgressAction();
            }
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

    /**
     * Fills the dialogs each time they are shown. For DIALOG_TRACK_INFO, each section is a
     * heading, a divider line and a text. A section is shown when its value is non-empty and
     * hidden with GONE otherwise. For DIALOG_GETTING_TRACK_INFO, the fetch that matches the item's
     * type is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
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
                    } else {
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

                    // The shoutcast section carries the stream status block that showTrackInfo
                    // builds for live streams; it stays hidden when that text is empty.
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

                            // The saved offset is applied in a post so that it runs after the new
                            // description is laid out. Scrolling earlier would be clamped by
                            // content that has not been measured yet.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                // No item means there is nothing to fetch, for example after a cancelled fetch.
                // The spinner is removed in a later message rather than during its own
                // preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // A live stream starts a status fetch only when its uri differs from lastBadHtml.
                // When the uri equals lastBadHtml, the dialog opens at once with
                // StreamInfo.empty(), which showTrackInfo turns into title and description only.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        // Radio262875DownloadListener keeps a failed status page in lastBadHtml and shows the
                        // info, or empty info after a failure.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio262875DownloadListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        break;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    break;
                }

                // Items that are not live streams get a tag fetch: packaged assets through an
                // AssetFileDescriptor, anything else by uri. Both report to the same callback.
                trackInfoItem = item;
                // Radio262875TrackInfoCallback (results arrive on the main thread) swaps the progress dialog for
                // the info dialog with the file's tags.
                TrackInfoCallback trackInfoCallback = new Radio262875TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetName = item.uri;
                        // The asset path is the playlist folder plus the uri; with a null or empty
                        // folder, the uri is used alone. Example: folder audio and uri a.mp3 open
                        // audio/a.mp3.
                        String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
                        assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    break;
                }

                // Any other file gets a remote tag task, given item.uri and the same callback.
                RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoCallback);
                trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[]{item.uri});
                break;
            }

            default:
                return;
        }
    }

    /**
     * Ends a fetch and shows the result. The task and item fields are cleared at once, so a cancel
     * or a saved state no longer refers to the finished fetch. The dialog work is posted to the
     * main-thread handler, which accepts posts from any thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String description;
                    // Only real info builds the status block. Null, and the StreamInfo.empty()
                    // instance compared by identity, fall through to the plain title.
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        String infoDescription = info.getSongTitle();
                        StringBuilder builder = new StringBuilder();
                        // The title is the item title, a blank line, then the stream's song title
                        // when there is one. Example: title Jazz and song Take Five give Jazz, an
                        // empty line, then Take Five.
                        if (infoDescription.length() > 0) {
                            builder.append(item.title).append(eol)
                                    .append(eol).append(infoDescription);
                        } else {
                            builder.append(item.title);
                        }
                        trackInfoTitle = builder.toString();
                        builder.setLength(0);
                        // The status block has one line each for: online when status is non-zero
                        // and offline otherwise, current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate.
                        builder.append(getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline))
                                .append(eol)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                        description = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    // The description comes from the item, and the dialog opens scrolled to the
                    // top.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which can be a different
     * object. It then stores the enum name in PLAYLIST_MODE for getShuffleMode; commit writes
     * synchronously before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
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
     * Same pattern for repeat. The service takes the mode through its setter and the local list
     * directly, and the name is stored in REPEAT_MODE for getPlaylistRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the expansion starts, so restoreScroll in
                // updateAdapter returns to it when the new list arrives.
                saveScroll();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio262875");
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                String text = "";
                String station;
                // Share text is chosen in this order. First, the service's now-playing text plus
                // the current item's uri when shareable, unless the text is the no_track
                // placeholder. Then the local current item via describeItem. Finally, the station
                // name. Example: now playing Jazz with shareable uri U gives listening_to(Jazz), a
                // space, then U.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    station = audioService.getNowPlayingText();
                    if (station != null && station.length() > 0
                            && !station.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, station);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }

            // Repeat choices need a playlist; without one, the item goes to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            // The mode changes, but handled stays false, so the base class also receives the item.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // Stop is sent as an intent to the service's class rather than as a direct call, like
            // the play and pause controls.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // Anything not claimed above is offered to the base class, which then decides the return
        // value.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    //END menu stuff

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; a valid tap plays the row and logs a Play event.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio262875");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index, each with the index as its item id and its
        // action as its group id. Ringtone also needs a phone radio: hasTelephony is false on
        // devices whose phone type is NONE.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text. It starts with the title, then adds in parentheses whichever of
     * album, artist and year exist, comma separated, then the uri if the item shows it. Example:
     * title "Song", album "LP" and year "1999" give "Song (LP, 1999)". Without a title only the
     * uri is used. A non-empty result goes through the listening_to format; otherwise it is empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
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
                    text = title + " (";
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
                } else {
                    text = title;
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title, a non-empty uri becomes the whole text, and hasShareableUri is
                // not consulted.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the text first, so it is kept even when the title view cannot be found.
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

    // The steps of showing a file's tags, called by Radio262875TrackInfoCallback and Radio262875ShowTrackInfoTask.
    void clearTrackInfoState() {
        // Drops the task reference, so onDestroy and the spinner's cancel no longer act on it.
        trackInfoTask = null;
    }

    /**
     * Clears the pending item, so onSaveInstanceState stops saving GettingTrackInfo.
     */
    void resetTrackInfoDialog() {
        trackInfoItem = null;
    }

    /**
     * Makes the next info dialog open scrolled to the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false, and a null
     * lastBadHtml makes any non-null uri count as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs the cache service bound and a non-empty name. The service maps the stored file name to
     * a path, which is then checked on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Finds the time view on first use; if the layout lacks it, nothing happens.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void updatePlayControls(boolean isPlaying) {
        // The pause button shows only when the service is playing and its list is this activity's
        // list. Example: a service playing a different list gives on = false, so play shows and
        // pause hides.
        boolean on = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (on) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (on) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio262875_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the material theme name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. The permission is decided by querying
     * canWriteSettings, not by resultCode. When it is granted and a request is stored,
     * requestRingtone continues with the stored code and track index; otherwise the stored request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                        requestRingtone(permissionRequestCode, pendingRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps the three RingtoneManager types to display names for error messages; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Checks run in order, and each failure shows a toast and returns: external storage mounted, a
     * playlist present, a valid index with an item, a file rather than a live stream, and a phone
     * radio for the ringtone type. An item that passes all of them is handed to SetRingtoneService
     * with the folder and type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service's RINGTONE_SET and ERROR broadcasts are the ones SetRingtoneReceiver is
        // registered for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Moves the playlist's current index first, so the row changes even when no service is bound.
     * The item comes from the adapter; with no item or no service, nothing more happens.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        // The service receives this list without autoplay, then a play intent carrying the track
        // index.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
        startService(intent);

        // Nulling the view makes refreshPlayerUi fetch the title from the service again, because
        // it sets the title only while this field is null.
        trackTitleView = null;

        // Binds only when the connection is not live, for example when audioService is still set
        // after onServiceDisconnected or onStop; the new connection then refreshes the UI.
        // Otherwise the UI is refreshed at once.
        if (!serviceConnected) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * -1 reads the text colour of the toolbar theme attribute and keeps the current colour when
     * the theme has no such attribute; any other value is used directly. The accent is derived
     * from the same theme, with themeColor as its fallback. Play, pause and stop are tinted with
     * SRC_IN, which keeps each icon's shape but replaces its colour. The title and time text take
     * the same colour.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
            }
        } else {
            themeColor = swatchColor;
        }

        accentColor = themeColor;
        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrId), themeColor);
        }

        ImageView imagePlay = (ImageView) findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imagePause = (ImageView) findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(themeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(themeColor);
        }
        ImageView imageStop = (ImageView) findViewById(R.id.stop);
        if (imageStop != null) {
            imageStop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are skipped; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String messsage) {
        if (messsage != null && messsage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messsage);
                toast.show();
            }
        }
    }

    /**
     * Routes the player controls. Play hands this list to the service with its current index, or 0
     * without a list. Previous and next go to the service only when it holds this list; otherwise
     * they just move the local index and redraw the rows. Shuffle toggles between its two modes,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null
                        ? playlist.getCurrentIndex()
                        : 0);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio262875");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // isCurrentPlaylistPlaying guarantees that audioService is non-null on this branch.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The current mode comes from getShuffleMode, so a stored preference decides the
            // toggle even when the list has another mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The stored preference is read first, so the cycle continues from the user's last
            // choice. Example: stored ONE_TRACK moves to ALL_TRACKS with the repeating_all_songs
            // toast.
            switch (getPlaylistRepeatMode()) {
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

                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Id -1 cannot be a track index, so such items go to the base class.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        int index = item.getItemId();
        switch (item.getGroupId()) {
            // Setting trackInfoItem before showDialog lets onPrepareDialog start the fetch for
            // this item.
            case CONTEXT_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Each sound entry rechecks its switch. When settings are writable it goes straight to
            // requestRingtone; otherwise the write-settings screen is requested first, and
            // onActivityResult resumes the request.
            case CONTEXT_RINGTONE: {
                if (!ringtoneEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtone(REQUEST_RINGTONE, index);
                } else {
                    requestWriteSettings(REQUEST_RINGTONE, index);
                }
                break;
            }

            case CONTEXT_NOTIFICATION_SOUND: {
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtone(REQUEST_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettings(REQUEST_NOTIFICATION_SOUND, index);
                }
                break;
            }

            case CONTEXT_ALARM_SOUND: {
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtone(REQUEST_ALARM_SOUND, index);
                } else {
                    requestWriteSettings(REQUEST_ALARM_SOUND, index);
                }
                break;
            }

            case CONTEXT_SHARE: {
                if (!shareEnabled) {
                    break;
                }

                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // An item that yields no text falls back to the station name, as the
                        // toolbar share does.
                        String text = describeItem(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }

            // Both play entries play the index and log a Play event.
            case CONTEXT_PLAY_TRACK_IN_QUEUE:
            case CONTEXT_PLAY_TRACK: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio262875");
                break;
            }

            case CONTEXT_PAUSE_TRACK: {
                // Pause and stop act only on the row the service is currently playing from this
                // same list.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }

            case CONTEXT_STOP_TRACK: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }

            case CONTEXT_REMOVE_TRACK_FROM_QUEUE: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Removing the current track stops playback and resets its cached progress.
                    // For other rows only the progress is reset, which needs the bound cache
                    // service. Rows are redrawn only when one of these ran.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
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

            // Download and play, skipped for live streams and items that are not downloadable. A
            // play intent for this track is built with its playlist id, manager prefs name, title,
            // and a pending load intent for the saved JSON. It is wrapped in a PendingIntent and
            // handed to the cache service together with the download.
            case CONTEXT_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code from RequestCodes.next keeps each download's
                        // PendingIntent separate. With equal intents and flags 0, Android would
                        // otherwise return an earlier PendingIntent that still carries its old
                        // extras.
                        int requestCode = RequestCodes.next();
                        Playlist queuePlaylist = playlist;
                        String trackTitle = selectedItem.title;
                        Intent addToQueueIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null,
                                this, AudioService.class);
                        addToQueueIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                        addToQueueIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (queuePlaylist != null) {
                            addToQueueIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", queuePlaylist.id);
                        }
                        addToQueueIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio262875_PlaylistManager.getPrefsName());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            addToQueueIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio262875_PlaylistManager.createLoadIntent(this, "Radio262875_playlist.json");
                        addToQueueIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingQueueIntent = PendingIntent
                                .getService(this, requestCode, addToQueueIntent, 0);
                        if (pendingQueueIntent != null) {
                            // A bound cache service takes the call directly. Otherwise the same
                            // request travels as a DOWNLOAD intent, with AUTOPLAY true and the
                            // pending intent under AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingQueueIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingQueueIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio262875");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only: queued on the bound service, or sent as a DOWNLOAD intent with
            // AUTOPLAY false.
            case CONTEXT_DOWNLOAD_ONLY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Delete works whether the cache service is bound or not, using a DELETE intent when
            // it is not.
            case CONTEXT_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_CANCEL_DOWNLOAD: {
                // Cancel has no intent path, so it does nothing while the cache service is
                // unbound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Asks the manager service to load the saved JSON, passing the maximum age in milliseconds.
     * The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.action.LOAD", null,
                this, Radio262875_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Radio262875_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the list from resources through the manager. An empty playlist with this activity's
     * name and modes is placed in the manager's current slot before the EXPAND intent is sent.
     * That intent carries the four resource array ids, the JSON file name and a
     * save-after-expanding flag. The progress action starts here; PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio262875_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio262875/radio_playlist_34";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio262875_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio262875_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio262875_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio262875_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio262875_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262875_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressAction();
    }

    /**
     * Lower-cases the activity type and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Tests only whether the service holds this activity's playlist, not whether anything is
     * playing. When it returns true, audioService is guaranteed non-null.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install when declared, so no runtime check is
     * made.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on devices without
     * a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED, meaning the storage is readable and
     * writable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the code and index before anything else, so the permission result and the rationale
     * dialog can reach them. With storage permission already granted, the code is mapped to a
     * RingtoneManager type and the sound is set at once. Otherwise a rationale dialog or the
     * system prompt asks first, and onRequestPermissionsResult continues the request.
     */
    private void requestRingtone(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio262875.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;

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
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Stores the request, then offers to open the system screen that controls this app's
     * write-settings access. The result comes back in onActivityResult under
     * REQUEST_WRITE_SETTINGS. A negative answer or a cancel drops the stored request.
     */
    private void requestWriteSettings(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent;
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * When the first result is a grant, maps the request code to a RingtoneManager type and sets
     * the sound for the stored track index. An empty grantResults, which happens when the request
     * is interrupted, counts as denied. The stored request is cleared in every case, including
     * codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType;
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingRingtoneType, ringtoneType);
                }
                break;
            }

            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType;
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingRingtoneType, ringtoneType);
                }
                break;
            }

            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType;
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingRingtoneType, ringtoneType);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match those read in onCreate. GettingTrackInfo is written only while a
        // fetch runs.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the info dialog is
        // open.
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
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Overridden with an empty body, so the base class's leave-hint handling does not run for this
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds both services unless they are already bound, and registers the three receivers with
     * LocalBroadcastManager, which delivers in-process broadcasts only. It then refreshes the
     * player UI.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind while the first connection is still pending.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            // The start intent carries player type 3; the connection result arrives in
            // audioServiceConnection.
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false so the next start tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track changes and errors.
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
        // Manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // Updates the controls at once, in case the service is already connected.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause saves the list position and current track to preferences with commit, so they
        // are on disk before the activity can be stopped.
        saveScroll();
        retainingInstance = false;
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

    /**
     * Back from the stopped state: the ad is refreshed, and the list is fetched again according to
     * the manager's status. After EXPANDED the list is expanded again; after SAVED it is reloaded
     * with a one-day maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio262875_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager already reports saving or expanding.
        if (playlistExpandable && !Radio262875_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Releases what onStart set up: the cache task, the cache binding, the audio binding and
        // the receivers. Then it drops cached views and ends the blinking and the progress action.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // A completed or pending connection is unbound. Both flags are reset so onStart binds again.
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
        // View fields are dropped so the next refresh looks them up again.
        trackTitleView = null;

        seekBar = null;

        stopBlinking();
        stopProgressAction();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; any other value becomes the
     * music_controls background. The title colour then tints the controls, where -1 means the
     * theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row (0 when none is
     * fully visible), plus the playlist's playback state name and current index. Example: with row
     * 7 first fully visible, listIndex becomes 7. Nothing is saved before the layout manager
     * exists.
     */
    private void saveScroll() {
        int position;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0; //beginning
            }
        } else {
            return;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Shuffle and repeat preferences live here, apart from getPreferences, which holds the scroll
     * state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: stored preference, then the playlist's mode, then OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode() {
        String saved = getAudioPreferences().getString("REPEAT_MODE", null);
        if (saved != null) {
            return Playlist.RepeatMode.valueOf(saved);
        }
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Order: stored preference, then the playlist's mode, then the service's mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * On first use, creates the adapter with this activity as all three listeners and the radio
     * row layout; on later calls, points the existing adapter at the current playlist. Then it
     * restores the scroll position and handles any pending autoplay.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio262875);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list; the && binds
                // tighter than the ||. Example: a service paused on this same list stays paused,
                // so autoplay is skipped but still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without autoplay or resumeFromStart, nothing else happens.
                if (!resumeFromStart) {
                    return;
                }
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(0);
                }
            }
            resumeFromStart = false;
        }
    }

    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when no position was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Brings the service's playlist in line with a freshly loaded one, keeping the current track.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers set playlist to the loaded list before calling, so this compares
                // the service's list with the loaded one. A match skips the index search.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A different playlist in the service keeps playing, and nothing is handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // If the service list's item at its own index is the service's current item,
                    // that index is reused. Otherwise the current item is searched for in the
                    // loaded list, first as an item and then by uri. Example: index 3 holding the
                    // current item keeps 3; otherwise, finding the item at 5 sets 5. An index of
                    // -1 or out of range leaves the loaded list's index alone.
                    int oldPlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (oldPlaylistIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(oldPlaylistIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            oldPlaylistIndex = loadedPlaylist.indexOf(serviceTrack);
                            if (oldPlaylistIndex == -1) {
                                oldPlaylistIndex = loadedPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            oldPlaylistIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(oldPlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(oldPlaylistIndex);
                    }
                }
                // The loaded list takes the service's playback state before it replaces the
                // service's list.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Cancels the fetch with interruption and drops the item and service references before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Leaves the time visible so that stopping mid-blink does not strand it hidden. Nothing
     * happens while the time view is unknown.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinking runs through blinkTimer, which drives blinkRunnable.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only when the service holds this list. The title is taken from the service only while
     * trackTitleView is null, a state that playTrack and onStop set up. A position of -1 shows
     * 0:00. While playing, the one-second ticker is removed before it is posted, so repeated
     * refreshes keep a single ticker.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = position != -1
                        ? TimeFormatter.format(position)
                        : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise marks the request
     * pending for onCreateOptionsMenu.
     */
    private void startProgressAction() {
        boolean saveStartProgressAction = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            saveStartProgressAction = false;
        }
        progressActionPending = saveStartProgressAction;
    }

    /**
     * Collapses the action view if present and clears any pending request.
     */
    private void stopProgressAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // Seeking reaches the service only while it holds this list; otherwise the listener
            // receives null.
            return isCurrentPlaylistPlaying() ? audioService : null;
        }
    };
    /**
     * Ticks the time display. Each run reads the position, updates the seek bar and time text, and
     * posts itself again 1000 ms later while the service plays, so the loop ends by itself once
     * playback stops. A position of -1 shows 0:00. The repost goes through the seek bar when
     * present, otherwise through the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // setProgress clamps a -1 position to the bar's minimum.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Puts the playlist in the manager's current slot and asks the service to write it to the JSON
     * file; PLAYLIST_SAVED comes back when it is done.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.action.SAVE", null,
                this, Radio262875_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Radio262875_playlist.json");
        Radio262875_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each run flips the time text between visible and invisible; INVISIBLE keeps its space in the
     * layout, so nothing shifts.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Declared after blinkRunnable because field initializers run in textual order; declared
     * earlier, it would be constructed with a null runnable.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Takes the manager's results and installs the resulting list in the activity, adapter and
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced: the service is updated only when it has no
                // list or already holds the old one.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap, so getShuffleMode's fallback uses the old
                // list's mode rather than the new one's.
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio262875_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // A loaded list is written back at once; the expanded branch below does not
                    // save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // Resumes blinking when the service has this list paused.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved list, the list is built from resources through an expansion
                // instead.
                refreshPlaylist();
                return;
            }

            if ("com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio262875_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same steps as a load, but without saving or refreshing the player UI, and
                    // the progress action ends either way.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgressAction();
                return;
            }

            // Only an ERROR broadcast reaches the switch. Its status extra is an enum name:
            // valueOf throws for unknown names, and a missing status is ignored. ERROR_EXPANDING
            // ends the progress action.
            if (!"com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app519050.Radio262875.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopProgressAction();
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
     * Applies playback broadcasts only while the service holds this activity's list, so broadcasts
     * about another list leave the screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name: valueOf throws
                // NullPointerException when it is missing and IllegalArgumentException when it is
                // unknown.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it is the no_track placeholder, which stays.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the ticker through refreshPlayerUi and ends any blink.
                    case Playing:
                        refreshPlayerUi();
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
                // Rows are redrawn after every state change so that per-row state follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. Real text is blanked
                // while the service is stopped, unless the title currently shows the placeholder.
                // Example: a stopped service with title Jazz ends with an empty title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // ERROR broadcasts put their message, when present, into the title.
            if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the audio cache states with the playlist's tracks and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio262875 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads activity fields directly. With the audio
            // service bound, each cached track's flags and states are reconciled, and the current
            // track's state follows the player. Without it, only the cached flags are checked.
            // Each loop stops early when the task is cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Queued downloads are resumed only while NetworkState reports a connection.
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another list, the current item is AudioItem.empty(), so each track's
                    // matches test compares against that placeholder.
                    AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is missing is marked uncached. A
                                // DOWNLOADED entry not yet marked cached becomes cached if its
                                // file exists, and otherwise goes back to NONE.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is queued again when the network is up and the
                                // track is a downloadable file. A PLAYING or STREAMING entry that
                                // is not the current track of this list is marked STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSameList || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track becomes STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused; in any other state its entry
                            // is left unchanged.
                            if (isSameList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are corrected; playback
                    // states stay as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        /**
         * Cancelled runs end here without a redraw.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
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
