/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and controls playback by binding to AudioService and sending it play, pause,
 * stop, next and previous intents. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers, and onStop undoes each of these steps. Loading and expanding
 * the playlist happen in Radio262871_PlaylistManager, which returns results through a static
 * current playlist and broadcasts handled by PlaylistManagerReceiver. Playback changes come back
 * through AudioServiceReceiver, which updates the title, elapsed time, seek bar, play/pause
 * buttons and a blink while paused.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Serves as the click listener for the transport buttons and as PlaylistAdapter's item-click and
 * context-menu listener. refreshList passes this activity three times when it builds the adapter,
 * so taps and long presses on rows arrive in onItemClick and onCreateContextMenu below.
 */
public class Radio262871 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set up in onCreate. saveScrollPosition and restoreScrollPosition read layoutManager so the
     * list comes back at the same row after the activity stops or the playlist is refreshed.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. PlaylistManagerReceiver replaces it whole when a load or expansion
     * finishes, and onServiceConnected swaps in the service's copy when both describe the same
     * playlist. Many methods treat null as "no playlist yet" and show error_no_playlist.
     */
    private Playlist playlist;
    /**
     * Together with pendingRequestCode, remembers which track a ringtone, notification or alarm
     * request is for while a permission dialog or the write-settings screen is open. -1 means no
     * request; the dialog listeners and result callbacks reset both fields to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Holds RINGTONE_GROUP, NOTIFICATION_GROUP or ALARM_GROUP while a request is pending. The same
     * value is passed to ActivityCompat.requestPermissions as the request code, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private int pendingRequestCode = -1;
    /**
     * The button and text views are found lazily with findViewById and cached. onStop clears
     * trackTitleView and seekBar so they are looked up again after a restart. playTrack clears
     * trackTitleView so updateNowPlaying writes the title again.
     */
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    @Override
    @NonNull
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio262871_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker with the theme key "material"; every instance
        // shares that checker.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    @NonNull
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @NonNull
    private static String getEventName() {
        // Lowercases the activity type and appends a suffix, giving "radio_event".
        final String activityKey = "Radio".toLowerCase();
        return activityKey + "_event";
    }

    /**
     * Maps a RingtoneManager type to the label used in toast messages. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE, as setRingtoneWithPermission and onRequestPermissionsResult do.
     */
    @NonNull
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state. A read-only mount reports
        // MEDIA_MOUNTED_READ_ONLY, so it counts as not mounted and setAsRingtone refuses the
        // request.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only a device that reports
     * PHONE_TYPE_NONE is seen as unable to take calls, and such a device gets no ringtone entry in
     * the context menu and is refused in setAsRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks the request in a fixed order before handing it to SetRingtoneService: storage
     * mounted, a playlist present, a valid index, not a live stream, and telephony when the type
     * is TYPE_RINGTONE. Each failure shows a long toast and stops. On success the method only
     * starts the service; the outcome arrives later as a SetRingtoneReceiver broadcast.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, so the request ends in the
                // could-not-get-item toast instead of throwing.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused with a message that names the chosen sound type,
                    // such as the alarm_sound label for TYPE_ALARM.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still allowed on devices that report no phone.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item itself, the folder of the playlist it belongs
                    // to, and the RingtoneManager type as extras.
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Context menu switches. With these starting values only sharing is enabled, so
     * onCreateContextMenu adds the share entry but none of the ringtone, notification or alarm
     * entries, and onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is
     * distinct from the group ids 1 to 3 that serve as runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_DIALOG = 50;

    /**
     * Set to true only in onServiceConnected. pendingServiceBinding covers the gap after
     * bindService, so onStart does not bind twice and onStop still unbinds a binding that has not
     * connected yet.
     */
    private boolean audioServiceBound = false;
    /**
     * Connection to AudioService. When connected, it keeps the service object, refreshes the
     * now-playing display, reconciles the local and service playlists, and then carries out any
     * auto-play requested by the launch intent.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            updateNowPlaying();
            // If the service has this playlist paused, the blinker starts so the elapsed time
            // flashes, matching the Paused branch of AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that is the same as this
                // one, the activity adopts the service's object, so both share one instance and
                // its current index, and the adapter is pointed at it. A different non-empty
                // service playlist is left alone.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 3; // radio player type
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // With no playlist, or an empty one, in the service, this screen's playlist is
                    // installed there.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3; // radio player type
                    audioService.setAutoPlay(false);
                }
                // A track index from the launch intent takes priority over pendingAutoPlay. Both
                // are consumed here so a later reconnect does not start playback again. Example:
                // AutoPlayTrack=2 plays track 2, then autoPlayTrack becomes -1. refreshList
                // consumes the same fields, and whichever runs first with both a playlist and a
                // service does the work.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Makes the given track current in the playlist and, when the service is known, installs the
     * playlist there and sends a play intent carrying the index. If the adapter has no item at
     * that index, or the service reference is null, no intent is sent, but the playlist's current
     * index has still moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter rather than the playlist, so nothing plays before
        // refreshList has set an adapter.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3; // radio player type
                audioService.setAutoPlay(false);

                // The intent uses the service's own play action and class. startService delivers
                // it whether or not the service is already bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateNowPlaying read the
                // now-playing text from the service again.
                trackTitleView = null;
                // If not yet bound, the same play intent is used to bind, and onServiceConnected
                // later refreshes the display. If already bound, the display is refreshed now.
                if (!audioServiceBound) {
                    pendingServiceBinding = true;
                    bindService(intent, connection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Menu state. shareActionEnabled keeps share as a toolbar action. refreshItem is the refresh
     * entry when the playlist can expand. startProgressWhenReady remembers a spinner request made
     * before the menu existed. needRefreshAction decides whether the refresh entry is kept at all.
     */
    private boolean shareActionEnabled = true;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    static private boolean firstRun = true;
    /**
     * Shared by every instance of this screen; only isParentReachable uses it.
     */
    static private MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();


    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. refreshList or
     * onServiceConnected plays it once, when both a playlist and the service are present, and then
     * resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to play once ready. onCreate sets it to false, and the connection callback
     * and refreshList only ever reset it.
     */
    private boolean pendingAutoPlay;
    /**
     * Whether the track resources describe a playlist that Radio262871_PlaylistManager must load
     * and expand. If true, onStop saves the playlist and onRestart re-syncs it from the manager's
     * stored status.
     */
    private boolean playlistExpandable;

    /**
     * State of the track info dialog. It is kept in the instance state so an open dialog comes
     * back with the same text and scroll offset after the activity is recreated.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched and the task doing it. Both are cleared when the info
     * is shown or the progress dialog is cancelled, and onDestroy cancels the task.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * Declared volatile so a value written from another thread is seen by the UI thread.
     * hasNewBadHtml compares a stream URI with it to decide whether to query the stream again.
     */
    volatile String lastBadHtml;
    /**
     * Set when the instance is retained across a configuration change, and cleared in the next
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Index used with StationNames. It is -1 until onCreate takes the default index, and it names
     * the station in share text when there is no track to describe.
     */
    private int themeColor = -1;
    /**
     * Player type from PodcastPreferences, read again on each onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * One reusable toast, so quick mode changes replace its text instead of queueing several
     * toasts.
     */
    private Toast statusToast = null;
    /**
     * Text colour and accent colour for the controls; applyThemeColor recomputes both.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    /**
     * Toolbar swatch colour also applied as the background of the music controls.
     */
    private int swatchColor;
    /**
     * Created while the activity is built on the main thread, so runnables posted to it can touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onToolbarSwatchReady(int swatchAppliedToToolbar, int textAppliedToToolbar) {
        if (swatchAppliedToToolbar != -1) {
            swatchColor = swatchAppliedToToolbar;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(textAppliedToToolbar);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio262871_activity_title);

        @SuppressWarnings("ConstantConditions")
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            // The stub is replaced by radio_controls. With NO_ID as the inflated id, the inflated
            // root keeps whatever id its own layout gives it. If inflation returns null, the stub
            // is hidden.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached; updatePlayPauseButtons uses the
        // same lazy lookup for play and pause.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Only the listener is set here; the seekBar field is looked up in onStart and cleared in
        // onStop.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize() allows adapter changes to not affect the main
        // RecyclerView's size. Helps RecyclerView avoid useless re-calculations
        recyclerView.setHasFixedSize(true);

        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // On a fresh instance themeColor is -1, so the station index comes from StationNames'
        // default.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        // Reads back what onSaveInstanceState wrote. The keys must match exactly, including
        // "LastBad7Html", or the value silently comes back null or false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status text goes back into the title view at once, before the service
            // reconnects and sends new text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so recreating the activity does not
        // replay the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No code in this class sets this to true, so only an AutoPlayTrack extra starts playback
        // on its own.
        pendingAutoPlay = false;

        // If no load is running, the playlist is either handed to Radio262871_PlaylistManager
        // (when expandable) or built at once from resources. If a load is already running, this
        // instance only restores its flags and waits for the manager's broadcast.
        if (!Radio262871_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio262871_track_types, R.array.Radio262871_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a maximum age of 0 when the info dialog was open or its data was being
                // fetched, otherwise one day. Example: a plain start sends 86,400,000 ms as the
                // MAX_AGE_MILLISECS extra; a recreation with showingTrackInfo true sends 0.
                loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that cannot expand is built from the four track arrays, with the
                // saved shuffle mode and repeat off, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same name and owner class for the playlist it hands to
                // the manager.
                builder.name = "Radio262871/radio_playlist_18";
                builder = builder.addTracks(this, R.array.Radio262871_track_files, R.array.Radio262871_track_titles,
                        R.array.Radio262871_track_descriptions, R.array.Radio262871_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation these flags come from the saved state, so they are computed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio262871_track_types, R.array.Radio262871_track_files);
                needRefreshAction = playlistExpandable;
            }
            // With no menu yet, showRefreshSpinner only sets startProgressWhenReady, and
            // onCreateOptionsMenu starts the spinner later.
            if (Radio262871_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours the controls from the toolbar theme until onToolbarSwatchReady passes an
        // explicit text colour.
        applyThemeColor(-1);
    }

    /**
     * Resolves the primary colour: -1 means use the text colour of the toolbar theme, and any
     * other value is used as given. If there is no toolbar theme, -1 keeps the previous
     * primaryColor. The secondary colour is then taken from getAccentColor of the theme, starting
     * from primaryColor. The play, pause and stop icons and both text views get the primary
     * colour.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playImg;
        playImg = (ImageView)findViewById(R.id.play);
        if (playImg != null) {
            // SRC_IN paints the icon in primaryColor while keeping the icon's own alpha, so its
            // shape stays the same.
            playImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg;
        pauseImg = (ImageView)findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView stopImg;
        stopImg = (ImageView)findViewById(R.id.stop);
        if (stopImg != null) {
            stopImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished info task so it cannot report to a destroyed activity. Unbinding
        // already happened in onStop, so only the service reference is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int current = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (current != -1) {
                    setCurrentTimeText(TimeFormatter.format(current));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting leaves at most one pending updater, so repeated
                    // calls do not make the time tick faster.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Play and pause are shown alternately: pause only while playing is true and the service holds
     * this playlist. Example: playing=true with another playlist in the service shows play and
     * hides pause.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @NonNull
    private String describeTrack(@Nullable AudioItem item) {
        String songAlbumArtYear = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean needAlbum = (album != null && album.length() > 0);
                boolean needArtist = (artist != null && artist.length() > 0);
                boolean needYear = (year != null && year.length() > 0);
                String sayingSong = title;
                if (needAlbum || needArtist || needYear) {
                    sayingSong += " (";
                    if (needAlbum) {
                        sayingSong += album;
                        if (needArtist) {
                            sayingSong += ", " + artist;
                        }
                        if (needYear) {
                            sayingSong += ", " + year;
                        }
                    } else if (needArtist) {
                        sayingSong += artist;
                        if (needYear) {
                            sayingSong += ", " + year;
                        }
                    } else if (needYear) {
                        sayingSong += year;
                    }
                    sayingSong += ")";
                }
                songAlbumArtYear = sayingSong;
                // Remote items also carry their URI, so the shared text names the source.
                if (item.isRemote()) {
                    if (songAlbumArtYear.length() > 0) {
                        songAlbumArtYear += " ";
                    }
                    songAlbumArtYear += item.uri;
                }
            } else {
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    songAlbumArtYear = item.uri;
                }
            }
        }

        return songAlbumArtYear.length() > 0 ? getString(R.string.listening_to, songAlbumArtYear) : "";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, then trims it. Share stays as an always-shown action only when
     * shareActionEnabled is true, and refresh stays only for expandable playlists. A spinner
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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
            // Kept so showRefreshSpinner and hideRefreshSpinner can expand or collapse its action
            // view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved first, so the refreshed list reopens at the same
                // row.
                saveScrollPosition();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                // Logs a Refresh event under the Radio category with the screen label.
                Analytics.logEvent("Radio", "Refresh", "Radio262871");
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Share text comes, in order, from the service's now-playing text plus the remote URI,
            // then the playlist's current item, then the station name. Example: nothing playing
            // and a current index of -1 gives listening_to with the station name.
            case R.id.share: {
                String songAlbumArtYear = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is skipped.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        songAlbumArtYear = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (songAlbumArtYear.length() > 0) {
                            songAlbumArtYear += " ";
                        }
                        songAlbumArtYear += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songAlbumArtYear = describeTrack(playlist.getCurrentItem());
                }

                if (songAlbumArtYear.length() == 0) {
                    String stationName = StationNames.getName(this, themeColor);
                    songAlbumArtYear = getString(R.string.listening_to, stationName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songAlbumArtYear);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and to the local playlist, stores it under REPEAT_MODE with
     * a synchronous commit, and shows a toast only when text is given. PlaylistManagerReceiver
     * reads REPEAT_MODE back whenever a playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, @Nullable String toastText) {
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

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist object, which may be
     * the same object after onServiceConnected. The mode is saved as PLAYLIST_MODE, which
     * getPlaylistMode checks first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, @Nullable String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Empty or null messages show nothing. The single toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress spinner. With no menu yet, the
     * request is remembered and onCreateOptionsMenu carries it out.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, so a later menu creation does not start a spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks Radio262871_PlaylistManager to load the playlist from its JSON file. The result arrives
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262871.PlaylistManager.action.LOAD", null,
                this, Radio262871_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262871_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Gives the manager a playlist built with this screen's name, modes and owner but no tracks,
     * through the static setCurrentPlaylist before the service is started. It then sends EXPAND
     * with the resource ids of the track arrays and a request to save afterwards, and shows the
     * spinner. PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262871.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio262871_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio262871/radio_playlist_18";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist intentPlaylist = builder.build();

        Radio262871_PlaylistManager.setCurrentPlaylist(intentPlaylist);

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262871_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262871_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262871_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262871_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262871_track_types);

        startService(intent);

        showRefreshSpinner();
    }

    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);

        // The START intent with player type 3 is used here only for binding; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!audioServiceBound && !pendingServiceBinding) {
            pendingServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, connection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns whether the binding was started, and that result is stored
            // directly as cacheBound.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver; the ones from the ringtone
            // service and the playlist manager are registered below.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio262871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio262871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio262871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio262871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio262871.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // If the service is already connected, current playback shows at once.
        updateNowPlaying();
    }

    /**
     * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order is: saved PLAYLIST_MODE, then the local playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if a stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onUserLeaveHint() {
        // called when user presses HOME btn
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so even an unexpected stop keeps the row.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio262871_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), and with a playlist also its playback
     * state and current index, in this activity's own preferences. restoreScrollPosition reads
     * back only listIndex.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * Scrolls to the saved row, or to row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int item = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(item);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio262871_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceBound || pendingServiceBinding) {
            unbindService(connection);
            audioServiceBound = false;
            pendingServiceBinding = false;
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
        // Cached views are dropped so they are found again on the next start.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        // The time view is made visible in case the blinker stopped while it was hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshSpinner();
    }

    /**
     * The playlist is passed through the manager's static slot, not through the intent; the SAVE
     * action then writes it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262871.PlaylistManager.action.SAVE", null,
                this, Radio262871_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262871_playlist.json");
        Radio262871_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service holds a playlist that isSamePlaylist says matches this one; false with
     * no service or no local playlist. Most controls use it to choose between commanding the
     * service and only moving the local index.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingThisPlaylist;
    }

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * When connected, it switches the cache service to the shared cache file, merges this screen's
     * cache file into it, and starts a CacheSyncTask that checks cache records against files on
     * disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The switch comes before the merge, so this screen's entries go into the shared
            // cache.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Radio262871_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio262871.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnecting clears only trackInfoLoader; cacheService and cacheBound stay set
            // until onStop.
            trackInfoLoader = null;
        }
    };

    private TrackInfoHolder trackInfoLoader;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG_ID) {
            // trackInfoView exists only after onCreateDialog has built the info dialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View view;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title still shows a placeholder; the other fields are hidden when
                    // empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional field follows the same pattern: its heading, divider line and text
                // share one visibility, so an empty value removes the whole row.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // scroll once the layout has finished
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is 0 after a new fetch and the saved offset
                                    // after recreation, so a restored dialog reopens where it was.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_INFO_DIALOG_ID) {
            // Copied to a final local so the posted runnables below can use it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI differs from lastBadHtml is queried with
                    // StreamInfoTask. A URI equal to lastBadHtml is shown at once with
                    // StreamInfo.empty(), that is, with only the title and description.
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        // A failed query keeps the response in lastBadHtml (Radio262871DownloadListener).
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio262871DownloadListener(this, item));
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {

                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Radio262871TrackInfoCallback(this, item);

                    // Asset paths are built from the playlist folder, or from the default folder
                    // when there is no playlist; an empty folder leaves the bare file name.
                    // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        pendingTask = assetInfoTask;
                        try {
                            String assetFile = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFile = assetFolder + "/" + assetFile;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetFile);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_INFO_DIALOG_ID);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read from their URI by RemoteTrackInfoTask, using the
                        // same callback as assets.
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        pendingTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog removes itself once this preparation
                // has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the info text for a live stream and shows INFO_DIALOG_ID on the main thread. info may
     * be null, which happens when an asset could not be opened. StreamInfo.empty() is compared by
     * reference, so only that exact instance counts as "no stream info". Both cases show just the
     * item title and description.
     */
    // The steps of showing a file's tags, called by Radio262871TrackInfoCallback and Radio262871ShowTrackInfoTask.
    void removeLastDialogIfNecessary() {
        // With pendingTask null, cancelling the progress dialog no longer cancels anything.
        pendingTask = null;
    }

    void renderTrackInfoDialog() {
        // Resets the scroll offset so the next info dialog opens at the top.
        trackInfoScrollY = 0;
    }

    void setLastDialogIfShowing() {
        // With no item stored, preparing GETTING_INFO_DIALOG_ID closes that dialog instead of
        // starting a fetch.
        pendingTrackItem = null;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing the task and item first means a cancel of the progress dialog does nothing, and
        // saved state no longer records a fetch in progress.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG_ID);
                    {
                        String sayingSong = "";
                        String trackInfoArtistText = "";
                        String trackInfoAlbumText = "";
                        String trackInfoYearText = "";
                        String trackInfoShoutcastText = "";
                        String trackInfoSummaryText = item.description;
                        if (info != null && info != StreamInfo.empty()) {
                            String newLine = System.getProperty("line.separator");

                            // With stream details, the current song follows the station title
                            // after a blank line. Example: item title "Jazz" and song "Blue" give
                            // "Jazz", two line separators, then "Blue".
                            if (info.getSongTitle().length() > 0) {
                                sayingSong = item.title + newLine + newLine + info.getSongTitle();
                            } else {
                                sayingSong = item.title;
                            }
                            // A status of 0 reads as offline; any other value reads as online.
                            String statusLabel = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                            String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
                            // The stream statistics become five lines: status, current and unique
                            // listeners, peak, maximum, and bit rate.
                            trackInfoShoutcastText = statusLabel + newLine +
                                    currentListeners + newLine +
                                    peakListeners + newLine +
                                    maxListeners + newLine +
                                    bitRate;
                        } else {
                            sayingSong = item.title;
                        }
                        // Artist, album and year are always empty here, so onPrepareDialog hides
                        // those rows.
                        trackInfoTitle = sayingSong;
                        trackInfoArtist = trackInfoArtistText;
                        trackInfoAlbum = trackInfoAlbumText;
                        trackInfoYear = trackInfoYearText;
                        trackInfoShoutcast = trackInfoShoutcastText;
                        trackInfoDescription = trackInfoSummaryText;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies these fields into the view.
                    showDialog(INFO_DIALOG_ID);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null id that differs from lastBadHtml; a null id is never new. Example:
     * with lastBadHtml null, any stream URI gives true.
     */
    private boolean hasNewBadHtml(String id) {
        return id != null && !id.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, so saved state and
                                // the next playlist load no longer treat the dialog as open.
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
            case GETTING_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling during a fetch stops the task and forgets the item. With no task, the
                // dialog just closes through the normal cancel.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.indicator_shuffle:
                    // Toggles the mode: SEQUENTIAL becomes SHUFFLE, and anything else becomes
                    // SEQUENTIAL, with a toast naming the new state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, treating a missing
                    // playlist or mode as OFF. Example: with no playlist, a tap sets ONE_TRACK in
                    // the service and in preferences.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        // isPlayingThisPlaylist returned true, so audioService is not null here.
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
                    break;
                case R.id.play:
                    // Play always installs this playlist in the service and starts at its current
                    // index, or at 0 without a playlist, so pressing play takes the service over
                    // from any other playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        String eventName = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio262871");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            final Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                            playlist.next(advanceReason);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Called when an item in the list is clicked.
     *
     * @param position
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            String eventName = getEventName();
            String label = getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio262871");
        }
    }

    /**
     * Called to build the context menu for an item.
     *
     * @param menu
     * @param position
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The row position becomes the item id of every entry and the group id names the action;
        // onContextItemSelected reads them back the same way.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The info entry appears only when the item exists; otherwise the header falls
                    // back to a generic title.
                    menu.add(EXTRA_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, matching the check in setAsRingtone.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared with
     * no_track when playback stops.
     */
    private String statusText;

    /**
     * Context menu group ids; onContextItemSelected switches on them. The first three also serve
     * as runtime permission request codes.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private final static int EXTRA_INFO_GROUP = 6;
    private final static int DOWNLOAD_AND_PLAY_GROUP = 11;
    private final static int DOWNLOAD_GROUP = 12;
    private static final int SAVE_TO_MEDIA_LIBRARY_GROUP = 13;
    private final static int PLAY_DOWNLOADED_GROUP = 14;
    private final static int PLAY_AVAILABLE_GROUP = 15;
    private final static int PAUSE_GROUP = 16;
    private final static int STOP_GROUP = 17;
    private static final int REMOVE_FROM_CACHE_GROUP = 18;
    private static final int DELETE_GROUP = 19;

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int groupId = item.getGroupId();
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (groupId) {
            case RINGTONE_GROUP:
                // Without write-settings permission, a confirmation dialog first leads to the
                // system settings screen, and onActivityResult resumes the request afterwards.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_GROUP, index);
                    } else {
                        requestWriteSettings(RINGTONE_GROUP, index);
                    }
                }
                break;
            case NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_GROUP, index);
                    } else {
                        requestWriteSettings(NOTIFICATION_GROUP, index);
                    }
                }
                break;
            case ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_GROUP, index);
                    } else {
                        requestWriteSettings(ALARM_GROUP, index);
                    }
                }
                break;
            case SHARE_GROUP:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String songAlbumArtYear = describeTrack(audioItem);
                            if (songAlbumArtYear.length() == 0) {
                                String stationName = StationNames.getName(this, themeColor);
                                songAlbumArtYear = getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, songAlbumArtYear);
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
            case EXTRA_INFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog, because preparing the progress
                        // dialog reads it to choose the task.
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG_ID);
                    }
                }
                break;
            case REMOVE_FROM_CACHE_GROUP:
                // Resets the track's cache progress to 0. If it is the current track of the
                // playlist now playing, playback is stopped first; without a bound cache service
                // only the stop happens.
                if (audioService != null && playlist != null) {
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case SAVE_TO_MEDIA_LIBRARY_GROUP:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Downloads the track and plays it. The pending play intent carries the index, player
            // type, playlist id, manager prefix, title, and a pending load intent for the playlist
            // file. It goes to the cache service with autoPlay set. Live streams and items that
            // cannot be downloaded are skipped.
            case DOWNLOAD_AND_PLAY_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes keep these two PendingIntents from being treated
                        // as the same one.
                        final int requestCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        final String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio262871_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio262871_PlaylistManager.createLoadIntent(this, "Radio262871_playlist.json");
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent.
                            if (cacheService != null) {
                                String track = audioItem.uri;
                                boolean streaming = false;
                                boolean autoPlay = true;
                                cacheService.download(track, streaming, autoPlay, service);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", service);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio262871");
                        } else {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues a download without auto-play, through an intent when the cache
                        // service is not bound.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case PLAY_DOWNLOADED_GROUP:
            case PLAY_AVAILABLE_GROUP:
                // Both play groups only start the track and log a Play event.
                playTrack(index);
                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio262871");
                break;
            case PAUSE_GROUP:
                // Pause and stop apply only to the current track of the playlist the service is
                // playing. The check returns false before playlist is read when the service plays
                // something else.
                if (audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_GROUP:
                if (audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case DELETE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes through the bound service, or through a DELETE intent when
                        // it is not bound.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.delete(audioItem.uri);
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
     * True from a bindService call until onStop. onServiceConnected does not clear it, so it also
     * keeps playTrack and onStart from binding again.
     */
    private boolean pendingServiceBinding = false;
    /**
     * Set by onServiceConnected and cleared in onDestroy; every use checks it for null or calls
     * isPlayingThisPlaylist first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    private boolean canWriteSettings() {
        // Below API 23 no runtime grant is needed to write system settings, so this returns true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. If granted, it sets the
     * sound at once and clears the pending state. If not, it shows a rationale dialog or asks
     * directly, with the group id as the request code.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = itemIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, permissionRequestClickListener, permissionRequestCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, pendingRequestCode);
            }
        } else {
            // Maps each group to its RingtoneManager type; other values do nothing.
            switch (type) {
                case RINGTONE_GROUP:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_GROUP:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_GROUP:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The positive button asks for the permission with the pending group as the request code; any
     * other button drops the pending request.
     */
    private DialogInterface.OnClickListener permissionRequestClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    ActivityCompat.requestPermissions(Radio262871.this,
                            new String[]{permission},
                            pendingRequestCode);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }
    };

    private DialogInterface.OnCancelListener permissionRequestCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    };

    /**
     * OK and Cancel share the same click listener, which tells them apart by the button constant.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void requestWriteSettings(int type, int index) {
        // The pending values survive the trip to the settings screen and are read again in
        // onActivityResult.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, writeSettingsClickListener, writeSettingsCancelListener);
    }

    /**
     * Opens the system page for this package's write-settings permission. The outcome returns
     * through onActivityResult with REQUEST_WRITE_SETTINGS_DIALOG.
     */
    private DialogInterface.OnClickListener writeSettingsClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_DIALOG);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }
    };

    private DialogInterface.OnCancelListener writeSettingsCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_GROUP:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_DIALOG) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        // audio_main provides the stub, recycler, ad layout and control ids looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate used.
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records the retention and returns the base class's object unchanged.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ids for the track info dialog and its progress dialog; any other id goes to the base class
     * in onCreateDialog.
     */
    private static final int INFO_DIALOG_ID = 2;
    private static final int GETTING_INFO_DIALOG_ID = 3;

    /**
     * Each tick switches the elapsed-time view between visible and invisible, giving a blink while
     * paused. The Playing, Preparing and Stopped states stop it and make the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // updates the seek bar and the elapsed time once a second while playing
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // Seeks reach the service only while it plays this playlist; otherwise null is
            // returned.
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };

    /**
     * Posts itself again every 1000 ms while the service reports playing, updating the seek bar
     * (if found) and the time text, and stops once playback stops. Without a seek bar it posts on
     * the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                int current = audioService.getPosition();
                if (current != -1) {
                    setCurrentTimeText(TimeFormatter.format(current));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private boolean titleBlinkOn = false;


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED updates the
     * buttons, blink, seek bar and title for the new state, then redraws the list.
     * POSITION_CHANGED moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED sets the title, and
     * ERROR shows the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String stateName;
            AudioService.PlaybackState state;
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing starts the blink that the other states stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared unless it already reads no_track.
                        if (statusText != null) {
                            String radioTitle = getString(R.string.no_track);
                            if (!statusText.equals(radioTitle)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String position = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped,
                // non-empty text is replaced by "" unless the current title is the placeholder, so
                // a stopped player does not show a song name.
                if (position == null || position.length() == 0) {
                    position = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState audioState = audioService.getState();
                        if (audioState == AudioService.PlaybackState.Stopped) {
                            String radioTitle = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(radioTitle)) {
                                position = "";
                            }
                        }
                    }
                }
                setTrackTitle(position);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText changes even when the view is missing, so the text still reaches the saved
        // state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Gives a newly loaded playlist to the service while keeping its place. If the service
     * playlist neither matches the old local playlist nor is the same as the loaded one, nothing
     * changes. On a reload, the loaded list takes the current track and the service's playback
     * state before it is installed. With no service playlist, it is installed directly.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches((Object) playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // keep the current track when the playlist has been reloaded
                    int track = audioServicePlaylist.getCurrentIndex();
                    // The service index is kept if it still points at the playing item; otherwise
                    // the item is looked up by identity, then by URI. Example: index 3 now holds a
                    // different item, so loaded.indexOf finds the playing item at, say, 5, and the
                    // loaded list becomes current at 5.
                    if (track == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            track = loaded.indexOf(currentItem);
                            if (track == -1) {
                                track = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }

                    // A track that is not found (-1) leaves the loaded list's own current index.
                    if (loaded.isValidIndex(track)) {
                        loaded.setCurrentIndex(track);
                    }
                }
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3; // radio player type
        }
    }

    /**
     * Applies results of the manager's work. LOADED and EXPANDED both adopt the manager's static
     * playlist, reapply the saved repeat and shuffle modes, sync it into the service and redraw.
     * LOADED also saves it and refreshes now-playing, while EXPANDED hides the spinner. NOT_LOADED
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio262871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // local playlist: true when the service has none or the same one.
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // valueOf throws if REPEAT_MODE holds a name that is not a RepeatMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio262871_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    // When the service had this screen's playlist, or none, the new object
                    // replaces it there.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(Radio262871.this.playlist);
                        audioService.playerType = 3; // radio player type
                    }

                    updateNowPlaying();
                    // Resumes the paused blink for the new playlist object, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio262871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio262871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio262871_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(Radio262871.this.playlist);
                        audioService.playerType = 3; // radio player type
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev513556.app519050.Radio262871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev513556.app519050.Radio262871.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING gets a reaction, hiding the spinner; valueOf throws on
                    // an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * scroll row, then handles auto-play. A requested track plays only if the service is stopped,
     * or paused on another playlist. Example: AutoPlayTrack 4 with the service paused on another
     * playlist plays track 4.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio262871));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Without a playlist or a service, the auto-play request stays for onServiceConnected to
        // carry out.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Background pass that checks cache records against files on disk and against what the service
     * is playing. The activity field must be set before execute. It returns whether any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio262871 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean changed = false;
            // The activity's fields are read once on the worker thread; later changes on the UI
            // thread are not seen by this pass.
            final Playlist list = activity.playlist;
            final AudioCacheService cache = activity.cacheService;
            final AudioService audio = activity.audioService;
            if (list != null && cache != null) {
                // Queued downloads are restarted only while connected.
                boolean allowCaching = NetworkState.isConnected();
                // Without a service only file existence is checked; with one, queued and playing
                // states are also reconciled.
                if (audio == null) {
                    int trackCount = list.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = list.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (cache.contains(filename)) {
                                CacheItem cacheItem = cache.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    // A saved entry whose file is gone is marked unsaved. Only
                                    // the file on disk is checked.
                                    boolean stillThere = (cache != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cache.getCachePath(cacheItem.fileName)).exists());
                                    if (!stillThere) {
                                        cache.setCached(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillThere = (cache != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cache.getCachePath(cacheItem.fileName)).exists());
                                    if (stillThere) {
                                        cache.setCached(filename, true);
                                    } else {
                                        cache.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // When this playlist is not current, the item compared against is
                    // AudioItem.empty(), and isCurrentTrack is only relied on together with
                    // isCurrentPlaylist.
                    boolean isCurrentPlaylist = list.isSamePlaylist(audio.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audio.getCurrentItem() : AudioItem.empty();
                    int trackCount = list.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = list.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentItem);
                            if (cache.contains(filename)) {
                                CacheItem cacheItem = cache.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    boolean stillThere = (cache != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cache.getCachePath(cacheItem.fileName)).exists());
                                    if (!stillThere) {
                                        cache.setCached(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillThere = (cache != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cache.getCachePath(cacheItem.fileName)).exists());
                                    if (stillThere) {
                                        cache.setCached(filename, true);
                                    } else {
                                        cache.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records for downloadable, non-live items are queued
                                // again.
                                if (allowCaching && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cache.queueDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        cache.setState(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused. A stopped service leaves the record as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audio.isPlaying()) {
                                    if (audio.isStreaming()) {
                                        cache.setState(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setState(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audio.isPaused()) {
                                    cache.setState(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task does not touch the list; the list is redrawn only when something
            // changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
