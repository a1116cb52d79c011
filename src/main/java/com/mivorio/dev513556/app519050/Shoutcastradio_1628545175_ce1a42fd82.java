/*
 * Shows a list of radio tracks and streams, plays them through a bound AudioService, and tracks
 * downloaded copies through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded and expanded by a separate playlist manager
 * service that answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * both services and registers the receivers, and onStop saves the playlist, unbinds, unregisters
 * and stops the progress and blink timers, so code run between those calls checks the service
 * fields for null. Playback commands go out as intents started on the service, and state, position
 * and now-playing text come back as broadcasts that update the control strip. A long press on a
 * row opens a context menu for a track info dialog, sharing, cache actions and setting a track as
 * ringtone, notification or alarm sound once the needed permissions are granted.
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
 * Acts as its own row click, context menu and button click listener, so the adapter and the
 * control buttons all call back into this one instance.
 */
public class Shoutcastradio_1628545175_ce1a42fd82 extends MivorioActivity
	implements PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener,
	View.OnClickListener
{
    private static boolean sAutoRefresh = true;
    /**
     * One static checker serves isParentReachable for every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null exactly while that receiver is not registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it, so repeated start and stop
     * cycles never register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created and started each time the cache service connects; onStop cancels it and drops the
     * reference so a stopped activity gets no late row refresh.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Filled from the binder in onServiceConnected; onStop unbinds without clearing it, and only
     * onDestroy sets it back to null, so code outside the connection callbacks checks it for null
     * rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true while connected; bindRequested is true from a bindService call until
     * the connection arrives, so onStart and playItemAt do not bind a second time, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the result of bindService from onStart, so a failed bind leaves it false and the bind
     * is tried again on the next start; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private TrackInfoHolder cacheObserver;
    /**
     * The playlist shown in the list; onServiceConnected replaces it with the service's own
     * instance when both describe the same playlist, so index and state changes are seen by both
     * sides.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitle; saved in the bundle so the title comes back after
     * recreation, and compared with the no_track string when the service stops.
     */
    private String statusText;
    /**
     * Null until the options menu keeps a refresh item; startRefreshAnimation then cannot act and
     * records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist the manager service must expand; it switches
     * between asynchronous loading and building the list in place, and onStop and onRestart act
     * only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list binding starts playback at index 0 and then
     * clears it.
     */
    private boolean refreshPending;

    /**
     * Context menu entries for ringtone, notification sound, alarm sound and share appear only
     * while their flag is true, and onContextItemSelected checks the same flag again before
     * acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean shareMenuVisible = true;

    /**
     * Set when the framework asks for a retained instance during a configuration change and
     * cleared in every onPause.
     */
    private boolean retainingConfig;
    /**
     * True while the track info dialog is up; both dialog buttons and cancel clear it, and
     * onCreate reads the saved value to decide the playlist reload age.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the text of each dialog section; setTrackInfo or TrackInfoCallback
     * fills them and onPrepareDialog reads them, and they are saved in the bundle so the dialog
     * can be refilled after recreation.
     */
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; set before the progress dialog is shown and cleared
	 * when the fetch ends, fails or is cancelled. A saved non-null value makes onCreate load the
	 * playlist with age 0.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	/**
	 * Set by StreamTrackInfoCallback.onError; when a live item's uri equals it, onPrepareDialog
	 * skips the stream query and shows the dialog with empty statistics. volatile makes a write
	 * from another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The running info task; canceled when the progress dialog is canceled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Vertical scroll of the info dialog's scroll view, saved in the bundle and applied after the
	 * description is set.
	 */
	int trackInfoScrollY;

    /**
     * -1 means not looked up yet; onCreate fills it from StationNames, and the value is used as
     * the station index in share text fallbacks.
     */
    int defaultTheme = -1;
    /**
     * Both pending fields are -1 when no sound request is open; pendingSoundType holds the list
     * position of the track to set, not a RingtoneManager type, while the permission dialogs and
     * screens are pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Overwritten in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColor from the toolbar theme or the swatch accent; the starting
     * value stays only when no theme colour can be resolved.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarAccent = 0xdfffffff;
    private int swatchColor;
    /**
     * Made on the thread that constructs the activity, which is the main thread, so posted
     * runnables run on the UI thread even when posted from a task callback.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1; it is used once, by
     * whichever of onServiceConnected or bindPlaylistToList runs with both service and playlist
     * present, and then reset to -1.
     */
    private int autoPlayTrack = -1;

	/**
	 * Flipped on every blink tick; the tick shows or hides the time view from the value before the
	 * flip.
	 */
	private boolean titleBlinkVisible = false;

    /**
     * The three sound request codes are both permission request codes and switch keys in
     * requestSoundPermission and onRequestPermissionsResult; 50 is kept apart for the write
     * settings screen result.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids pick the action while each item id carries the row position;
     * onCreateContextMenu here adds the info, ringtone, notification, alarm and share groups, and
     * onContextItemSelected also handles the download, play, pause, stop and cache groups when
     * they are present.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_STOP_AND_CLEAR = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Ids for managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_PROGRESS = 3;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; get() may give null, which is why
            // every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            bindRequested = false;
            // Updates the strip before the playlist sync; it acts only if the service already
            // holds this activity's playlist.
            updateNowPlayingUi();
            // Restarts the blink that onStop stopped when the service is still paused on this
            // playlist.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist that is the same one hands over its
                // instance; one with a null or empty playlist receives ours; a service busy with
                // some other playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Tags the service with the player type used throughout this activity and
                        // turns off autoplay before any play request from here.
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
                // A launch index wins over a pending refresh; refreshPending is cleared and the
                // method returns so index 0 is not also played.
                if (autoPlayTrack >= 0) {
                    playItemAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                if (refreshPending) {
                    playItemAt(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is switched and merged before CacheSyncTask starts, so the sync walks
            // the cache as those two calls leave it.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1628545175_ce1a42fd82_cache.dat");
            // A new task is made for each connection since an AsyncTask runs once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

	/**
	 * Each tick shows the time view if the flag is set and hides it otherwise, then flips the
	 * flag, so ticks alternate; the first tick after start hides it because the flag starts false.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Gives the listener the service only when it is playing this activity's playlist and null
        // otherwise, so the bar here never gets a service holding another playlist.
        @Override
        AudioService getAudioService() {
            return isPlaylistPlaying() ? audioService : null;
        }
    };
    /**
     * Reads the position from the service, shows it as time text and on the seek bar when one is
     * present, and posts itself again after 1000 ms only while the service is playing, so the loop
     * ends by itself when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	if (audioService != null) {
	        	if (seekBar != null) {
	        		int progress = audioService.getPosition();
	        		// A position of -1 means none is known, so the text shows 0:00.
	        		if (progress != -1) {
	        			seekBar.setProgress(progress);
	        			setTimeText(TimeFormatter.format(progress));
	        		} else {
	        			seekBar.setProgress(progress);
	        			setTimeText("0:00");
	        		}
	        		if (audioService.isPlaying()) {
	        			seekBar.postDelayed(progressUpdater, 1000);
	        		}
	        	} else {
	                // The seek bar is null after onStop until the next onStart, so only the time
	                // text is updated and the repost goes through the time view, from which onStop
	                // removes it.
	                final int progress = audioService.getPosition();
	                if (progress != -1) {
	                    setTimeText(TimeFormatter.format(progress));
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Analytics tracking
    private static String eventName() {
        // Lower-casing the type gives radio_event.
        String activityType = "Radio".toLowerCase();
        return activityType + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities come from the resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1628545175_ce1a42fd82_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside the app; onStart uses this manager to register all three
        // receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Shoutcastradio_1628545175_ce1a42fd82_activity_title);
        // Fills the stub with the radio controls layout; NO_ID leaves the inflated root's own id
        // in place instead of giving it the stub's id.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and only wired when the layout has them; updatePlayButtons
        // repeats the lookup for a null field.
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
        // The listener is attached to the bar found here, while the seekBar field itself is filled
        // in onStart and cleared in onStop.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (defaultTheme == -1) {
            defaultTheme = StationNames.getDefaultIndex(this);
        }

        // clearList becomes true when the saved state shows the info dialog or a fetch in
        // progress; then the playlist is loaded with age 0 rather than one day.
        boolean clearList;

        if (savedInstanceState != null) {
	        // showingTrackInfo is restored here, before the load age is chosen.
	        clearList = savedInstanceState.getBoolean("ShowingTrackInfo");
	        showingTrackInfo = clearList;
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        if (pendingItem != null) {
	        	clearList = true;
	        }
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// A missing key gives 0, which is the case when the dialog was not up at save time.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        // Puts the saved status text back into the title view at once.
	        if (statusText != null) {
	        	setTrackTitle(statusText);
	        }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            clearList = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the autoplay index.
        if (intent != null && savedInstanceState == null) {
	        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	        intent.getBooleanExtra("fromNotification", false);
        }

        // No refresh is pending after creation.
        refreshPending = false;

        // When the manager is already loading, no second load is started; the flags are set up and
        // the result comes through PlaylistManagerReceiver.
        if (!Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628545175_ce1a42fd82_track_types, R.array.Shoutcastradio_1628545175_ce1a42fd82_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final boolean reload = !showingTrackInfo && !clearList;
                // For a fresh start the max age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day;
                // with the info dialog or a fetch in the saved state it is 0.
                loadPlaylist(reload ? 1000L * 60 * 60 * 24 : 0L);
            } else {
                // A fixed list is built at once from four resource arrays with the saved shuffle
                // mode and repeat off, and bound to the list straight away; expandable lists
                // arrive later through PlaylistManagerReceiver.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Shoutcastradio_1628545175_ce1a42fd82/radio_playlist_28";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
							R.array.Shoutcastradio_1628545175_ce1a42fd82_track_files,
							R.array.Shoutcastradio_1628545175_ce1a42fd82_track_titles,
							R.array.Shoutcastradio_1628545175_ce1a42fd82_track_descriptions,
							R.array.Shoutcastradio_1628545175_ce1a42fd82_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getDefaultPlayMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                bindPlaylistToList();
            }
        } else {
            // On recreation during a load the saved flags are kept; only a fresh start computes
            // them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628545175_ce1a42fd82_track_types, R.array.Shoutcastradio_1628545175_ce1a42fd82_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the refresh animation; with no menu yet it is deferred through
            // startProgressWhenReady.
            if (Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Lets the hardware volume keys control music volume while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // getDefaultDisplay may give null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks for the toolbar theme's own text colour until a swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads a content ad again into the same layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
		    return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Play needs a connected service; without one the tap does nothing. Our playlist
                // is handed to the service first so the index in the intent refers to it.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    // With no playlist, play starts at index 0.
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628545175_ce1a42fd82");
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
            case R.id.prev:
                // When the service is on this playlist, previous goes through the service;
                // otherwise only the local selection moves and the rows are redrawn, with no
                // playback started.
                if (isPlaylistPlaying()) {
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
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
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
                break;
            case R.id.indicator_shuffle:
                // The toggle reads the saved mode from getDefaultPlayMode, not the playlist field;
                // a saved SEQUENTIAL turns shuffle on, anything else turns it off.
                if (getDefaultPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist or
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
    	// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    	if (position < 0) {
    		return;
		}
        playItemAt(position);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628545175_ce1a42fd82");
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
	    // The pending item is saved only while a fetch is in progress, so a null item leaves the
	    // key out and onCreate reads null.
	    if (pendingItem != null) {
	        state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
	    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll is read from the live dialog only while it is showing; otherwise the key is
	    // absent and onCreate reads 0.
	    if (showingTrackInfo && trackInfoView != null) {
	        View sv = trackInfoView.findViewById(R.id.scrollview);
	        if (sv != null) {
	            trackInfoScrollY = sv.getScrollY();
		        state.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
	    }
	    state.putString("TrackInfoTitle", trackInfoTitle);
	    state.putString("TrackInfoAlbum", trackInfoAlbum);
	    state.putString("TrackInfoArtist", trackInfoArtist);
	    state.putString("TrackInfoYear", trackInfoYear);
	    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen: if the permission is now granted, the stored
        // request resumes with the storage permission step; otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    requestSoundPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode
            , String[] permissions
            , int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                // grantResults may be empty when the request was interrupted, so length is checked
                // before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingSoundType carries the row position here, and the request code picks
                    // the RingtoneManager type.
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending values are cleared after every result, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the row position, which onContextItemSelected reads back with
        // getItemId.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, checked by hasTelephony.
            if (canSetRingtone && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE
                        , R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An id of -1 carries no row position and goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Set by the actions that start playback so one analytics event is logged at the end.
        boolean trackPlay = false;

        switch (item.getGroupId()) {
            case MENU_GROUP_INFO:
                if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(position);
	                if (audioItem != null) {
	                    // Only stores the item and shows the progress dialog; onPrepareDialog then
	                    // starts the fetch that matches the item's type.
	                    pendingItem = audioItem;
	                    showDialog(DIALOG_ID_PROGRESS);
	                }
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (canSetRingtone) {
                    // Setting a sound runs write settings first, then storage permission, then
                    // SetRingtoneService; without write settings the user is sent to the system
                    // screen, and onActivityResult resumes the chain.
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_CODE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_CODE_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(position);
                        if (sharedItem != null) {
                            String shareText = describeNowPlaying(sharedItem);
                            // describeNowPlaying gives an empty value when the item has neither
                            // title nor uri, so the station name is shared instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, defaultTheme));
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
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    // Live streams and items that are not downloadable are skipped.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // since intents that differ only in extras under the same code would
                        // otherwise resolve to one existing PendingIntent.
                        final int playIntentId = RequestCodes.next();
                        final Playlist current = playlist;
                        final String title = playlistItem.title;
                        // The play intent names the row index, playlist id, manager prefix and
                        // title, and carries a nested PendingIntent that loads the saved playlist
                        // file, so playback can start after the download without this activity.
                        final Intent playMusicIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null,
                                this, AudioService.class);
                        playMusicIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                        playMusicIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            playMusicIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", current.id);
                        }
                        playMusicIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playMusicIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        final Intent loadIntent = Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1628545175_ce1a42fd82_playlist.json");
                        playMusicIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, playIntentId, playMusicIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else if (audioCacheService != null) {
                            audioCacheService.download(playlistItem.uri, false, true, pendingIntent);
                            trackPlay = true;
                        } else {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                            trackPlay = true;
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Without a bound cache the download is started as a service command; with
                        // one, the uri is only queued.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(cacheItem.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Canceling needs the bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY_STREAM:
            case MENU_GROUP_PLAY:
                playItemAt(position);
                trackPlay = true;
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the row that is the current index of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP_AND_CLEAR:
                // Resets the saved progress of the row's uri to 0 and, when it is the playing row,
                // stops playback first; rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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
            case MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        // Same pattern as download: a service command when unbound, a direct call
                        // when bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(cacheItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackPlay) {
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628545175_ce1a42fd82");
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item stays shown as an action with its icon, or is removed.
        boolean showShareMenu = shareMenuVisible;
        if (showShareMenu) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured so refresh animation can attach to it, and a deferred start
        // is run now that the item exists.
        boolean showRefresh = needRefreshAction;
        if (showRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.refresh:
                // The list position is saved before the expand so it can be restored when the new
                // playlist is bound.
                saveListPosition();
	            expandPlaylist();
	            eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628545175_ce1a42fd82");
                handled = true;
	            break;
	        case R.id.goto_current_track:
	            // This item always answers with the no_current_track message.
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
	            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // Share text uses the service's now-playing text unless it is empty or equals
                // no_track, then appends the uri if shareable; for example text "X" and uri "u"
                // give listening_to("X") followed by " u".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                // Falls back to the station name when nothing else was found.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, defaultTheme));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
            	LayoutInflater inflater = LayoutInflater.from(this);
		        // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
		        // reach its fields; it is made once per created dialog.
		        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag so the dialog is not restored
                            // after recreation.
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
                return alert;
            case DIALOG_ID_PROGRESS:
                // Indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceling stops the fetch, clears the pending item and removes the
                        // dialog so the next showDialog builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	// Each showing refills the info dialog from the trackInfo fields; a section's heading,
    	// line and text show only when its value is non-empty and are hidden otherwise.
    	if (id == DIALOG_ID_TRACK_INFO) {
    		if (showingTrackInfo && trackInfoView != null) {
    			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (title != null) {
    				// An empty or null title shows the track_has_no_title string.
    				String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
    					? trackInfoTitle
    					: getString(R.string.track_has_no_title);
    				title.setText(text);
    			}
    			View divider = trackInfoView.findViewById(R.id.artist_heading);
    			View strip = trackInfoView.findViewById(R.id.artist_line);
    			TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        			if (divider != null)
        				divider.setVisibility(View.VISIBLE);
        			if (strip != null)
        				strip.setVisibility(View.VISIBLE);
    				if (artist != null) {
    					artist.setText(trackInfoArtist);
        				artist.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (divider != null)
    					divider.setVisibility(View.GONE);
    				if (strip != null)
        				strip.setVisibility(View.GONE);
    				if (artist != null)
        				artist.setVisibility(View.GONE);
    			}
    			divider = trackInfoView.findViewById(R.id.album_heading);
    			strip = trackInfoView.findViewById(R.id.album_line);
    			TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			if (divider != null)
        				divider.setVisibility(View.VISIBLE);
        			if (strip != null)
        				strip.setVisibility(View.VISIBLE);
    				if (album != null) {
    					album.setText(trackInfoAlbum);
        				album.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (divider != null)
    					divider.setVisibility(View.GONE);
    				if (strip != null)
        				strip.setVisibility(View.GONE);
    				if (album != null)
        				album.setVisibility(View.GONE);
    			}
    			divider = trackInfoView.findViewById(R.id.year_heading);
    			strip = trackInfoView.findViewById(R.id.year_line);
    			TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			if (divider != null)
        				divider.setVisibility(View.VISIBLE);
        			if (strip != null)
        				strip.setVisibility(View.VISIBLE);
    				if (year != null) {
    					year.setText(trackInfoYear);
        				year.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (divider != null)
    					divider.setVisibility(View.GONE);
    				if (strip != null)
        				strip.setVisibility(View.GONE);
    				if (year != null)
        				year.setVisibility(View.GONE);
    			}
    			divider = trackInfoView.findViewById(R.id.shoutcast_heading);
    			strip = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        			if (divider != null)
        				divider.setVisibility(View.VISIBLE);
        			if (strip != null)
        				strip.setVisibility(View.VISIBLE);
    				if (shoutcast != null) {
    					shoutcast.setText(trackInfoShoutcast);
        				shoutcast.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (divider != null)
    					divider.setVisibility(View.GONE);
    				if (strip != null)
        				strip.setVisibility(View.GONE);
    				if (shoutcast != null)
        				shoutcast.setVisibility(View.GONE);
    			}
    			divider = trackInfoView.findViewById(R.id.description_heading);
    			strip = trackInfoView.findViewById(R.id.description_line);
    			TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (divider != null)
    					divider.setVisibility(View.VISIBLE);
    				if (strip != null)
    					strip.setVisibility(View.VISIBLE);
    				if (description != null) {
    					description.setText(trackInfoDescription);
        				description.setVisibility(View.VISIBLE);
        				// The scroll is posted so it runs after the new text has been laid out.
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
    				if (divider != null)
    					divider.setVisibility(View.GONE);
    				if (strip != null)
    					strip.setVisibility(View.GONE);
    				if (description != null)
        				description.setVisibility(View.GONE);
    			}
    		}
    	} else if (id == DIALOG_ID_PROGRESS) {
    		// For the progress dialog, preparing it starts the fetch that matches the item: stream
    		// statistics for live items, tag data from the asset file, or a remote tag fetch.
    		final AudioItem item = pendingItem;
    		if (item != null) {
    			if (item.type.isLiveStream()) {
                    // A live item whose uri equals lastBadHtml, or has a null uri, skips the
                    // network and shows the dialog with empty statistics.
                    if (isDifferentFromLastHtml(item.uri)) {
	    				pendingItem = item;
	    				StreamInfoTask streamTask = new StreamInfoTask(new StreamTrackInfoCallback(item));
	    				pendingTask = streamTask;
	    				streamTask.execute(new String[] { item.uri });
	    			} else {
    					fetchTrackInfo(item, StreamInfo.empty());
    				}
    			} else {
	    			pendingItem = item;
		    		TrackInfoCallback callback = new TrackInfoCallback(item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						pendingTask = assetTask;
						try {
							String path = item.uri;
							// The asset path joins the folder and the uri; for example folder
							// "audio" and uri "a.mp3" give "audio/a.mp3", and an empty or null
							// folder leaves the uri as it is.
							String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
			    			AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
		    				pendingTask = null;
		    				pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
	    								removeDialog(DIALOG_ID_PROGRESS);
	    							}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						pendingTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
    			}
    		} else if (uiHandler != null) {
	    		uiHandler.post(new Runnable() {
					@Override
					public void run() {
	    				removeDialog(DIALOG_ID_PROGRESS);
	    			}
	    		});
			}
    	}
	}

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position on every pause, so it is up to date before the activity might be
        // stopped or destroyed.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed: an EXPANDED status triggers a new expand and
        // returns, a SAVED status loads the file with a one-day max age, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void bindPlaylistToList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is made once and later only given the new playlist, keeping the list's view
        // state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1628545175_ce1a42fd82));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay and pending refresh run only with both playlist and service; without a service
        // the values wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist; for
                // example, paused on this same playlist means no play, but autoPlayTrack is still
                // reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentItem)) {
                    playItemAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                final boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentItem)) {
                    playItemAt(0);
                }
            } else {
                // No autoplay and no refresh means nothing to clear.
                return;
            }
            refreshPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed file name, so every part of the app opening it by this name shares the shuffle
        // and repeat settings.
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; without one the mode comes from the playlist, then the service,
     * then SEQUENTIAL. The stored string must be a ShuffleMode constant name, as setPlayMode
     * writes it.
     */
    private Playlist.ShuffleMode getDefaultPlayMode() {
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
     * Builds the share line. A titled item gets its non-empty album, artist and year in that order
     * inside parentheses; for example "Song", album "A" and year "1999" give "Song (A, 1999)". The
     * URL is appended when the item allows it. An untitled item uses its URL only, and a null item
     * gives an empty value. A non-empty result is wrapped in the listening_to string; an empty one
     * is returned as it is.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String more = title + " (";
                    if (hasAlbum) {
                        more += album;
                        if (hasArtist) {
                            more += ", " + artist;
                        }
                        if (hasYear) {
                            more += ", " + year;
                        }
                    } else if (hasArtist) {
                        more += artist;
                        if (hasYear) {
                            more += ", " + year;
                        }
                    } else if (hasYear) {
                        more += year;
                    }
                    title = more + ")";
                }
                nowPlaying = title;
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // An untitled item shares its uri only when it is non-empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Applies the mode to this playlist and to whatever playlist the service holds, then saves it
     * with a synchronous commit so the next getDefaultPlayMode reads it; a null or empty message
     * shows no toast.
     */
    private void setPlayMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the playlist and saves it under REPEAT_MODE, which
     * PlaylistManagerReceiver reads when a new playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void restoreListPosition() {
        // getPreferences is per activity, and a missing listIndex gives 0, the top of the list.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, so 0 is stored instead.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    // Playback state name and current index are stored alongside the list position
                    // when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playItemAt(int index) {
        if (playlist != null) {
            // The index is set on the playlist even when nothing is started afterwards.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without one, or without a connected service, nothing
        // plays.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next updateNowPlayingUi write the new track's
            // title, since it sets the title only when the view field is null.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // Binds with the same play intent when not yet bound; otherwise the strip is
                // refreshed at once.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void updateNowPlayingUi() {
        // Acts only when the service holds this playlist, whatever its play state.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int progress = audioService.getPosition();
                final String text = progress != -1 ? TimeFormatter.format(progress) : "0:00";
                setTimeText(text);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps a single pending updater, so repeated calls do not
                    // stack several one-second loops.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this playlist; play shows otherwise,
        // so exactly one of the two is visible when both exist.
        final boolean canPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds the same playlist, including when it is paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopBlinking() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Sets the bar to 0 and the time to 0:00, looking the bar up again if needed.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with player type 3 binds with BIND_AUTO_CREATE, so the service is
        // created if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value is stored so a failed bind leaves cacheBound false and is tried
            // again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
	        IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistIntentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.broadcast.ERROR");

	        playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	            broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
	        }
    	}
        // onStop clears the bar, so it is found again here before the strip is brought up to date
        // with the service.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Canceling keeps the sync from redrawing rows after stop.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when a bind was requested but not yet connected.
        if (serviceBound || bindRequested) {
			unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the once-a-second progress loop while the screen is hidden.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // onServiceConnected starts it again after the next bind if playback is still paused.
        stopBlinking();
        // Both views are found again on the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh animation and clears any deferred start.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // Cancels the running info fetch and clears the pending item so neither outlives the
        // activity.
        if (pendingTask != null) {
        	pendingTask.cancel(true);
        	pendingTask = null;
        }
        pendingItem = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null or empty text shows nothing; otherwise the single toast is reused.
     */
    private void showToast(String text) {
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
     * The same listener gets both buttons, and the caller tells them apart by the which value.
     */
    private void showConfirmDialog(String message
            , DialogInterface.OnClickListener listener
            , DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.action.SAVE", null
            , this, Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.class);
        // The intent carries only the file name, so the playlist travels through the manager's
        // shared slot set just before the service is started.
        saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME"
            , "Shoutcastradio_1628545175_ce1a42fd82_playlist.json");
        Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private void requestSoundPermission(int requestCode, int position) {
        // The code and position are stored first because the rationale dialog and the permission
        // result arrive later and read them back.
        pendingRequestCode = requestCode;
        pendingSoundType = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Shoutcastradio_1628545175_ce1a42fd82.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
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
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage permission already granted the sound is set at once and the pending
            // values cleared.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below Android 6.0 (API 23) no runtime write settings permission exists, so the answer is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;
        // Stores the request, then asks first; OK opens the system screen for this package with
        // request code 50, and negative or cancel drop the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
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

    private boolean hasTelephony() {
        final TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as having telephony; PHONE_TYPE_NONE means the device has no phone
        // radio.
        return systemService == null || systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: mounted storage, playlist, valid item, not a live stream, then phone
     * radio for ringtones; each failure shows its own toast, and only when all pass does
     * SetRingtoneService get the item, folder and type.
     */
    private void setItemAsSound(int position, int itemType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(itemType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && itemType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", itemType);
                    startService(intent);
                }
            }
        } else {
            Toast.makeText(this
                    , getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(itemType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String description) {
        // statusText is kept even when the view is missing, so the text survives recreation.
        statusText = description;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
        if (trackTitleView != null) {
        	trackTitleView.setText(description);
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily and reused.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void startRefreshAnimation() {
        // With a known menu item the action view is expanded now; otherwise startProgressWhenReady
        // makes onCreateOptionsMenu start it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
			startProgressWhenReady = true;
    	}
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Always clears the deferred flag so a later menu creation does not restart it.
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.action.EXPAND", null
            , getApplicationContext(), Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.class);
        // An empty playlist carrying name, saved shuffle mode, repeat off and owner goes into the
        // shared slot, while the intent names the four resource arrays, the file and saving after
        // expanding.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    builder.name = "Shoutcastradio_1628545175_ce1a42fd82/radio_playlist_28";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
        Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.setSharedPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID"
            , R.array.Shoutcastradio_1628545175_ce1a42fd82_track_files);
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID"
            , R.array.Shoutcastradio_1628545175_ce1a42fd82_track_titles);
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
            , R.array.Shoutcastradio_1628545175_ce1a42fd82_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID"
            , R.array.Shoutcastradio_1628545175_ce1a42fd82_track_types);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME"
            , "Shoutcastradio_1628545175_ce1a42fd82_playlist.json");
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // PlaylistManagerReceiver stops this animation on PLAYLIST_EXPANDED or on an ERROR with
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    private void loadPlaylist(long reloadAfterMilliSecs) {
        final Intent loadIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.action.LOAD", null
            , this, Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME"
            , "Shoutcastradio_1628545175_ce1a42fd82_playlist.json");
        // The age is passed in milliseconds; a PLAYLIST_NOT_LOADED answer makes the receiver start
        // an expand.
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS"
            , reloadAfterMilliSecs);
        startService(loadIntent);
    }

    private boolean isDifferentFromLastHtml(String url) {
        // A null uri gives false, so such an item goes straight to the empty statistics path.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        // False for a null service or an empty name; otherwise checks the file at the cache path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    void hideTrackInfoProgress() {
        pendingTask = null;
    }

    void resetTrackInfoState() {
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private void fetchTrackInfo(final AudioItem audioItem
		, final StreamInfo streamInfo) {

		// Pending state is cleared right away, and the dialog work is posted to the UI thread
		// because this may run from a task callback.
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_PROGRESS);
					setTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastText;
        // StreamInfo.empty() is compared by identity, as the marker for no statistics.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a song title the dialog title is the item title, two line separators and the
            // song; for example "Radio X" and "Tune" give "Radio X", a blank line, then "Tune".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                ? audioItem.title
                    + newLine
                    + newLine
                    + streamInfo.getSongTitle()
                : audioItem.title;
            // Any non-zero status shows online.
            final String isOnline = getString(streamInfo.status != 0
               ? R.string.metadata_status_online
               : R.string.metadata_status_offline);
            shoutcastText = isOnline
                + newLine
                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                + newLine
                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                + newLine
                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                + newLine
                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty so their sections are hidden for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void setSharedPlaylistAndSync(Playlist newPlaylist) {
        // Hands a new playlist to the service; if the service holds a different playlist than both
        // the old and new ones, nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by uri, and -1 leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before being handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void applyThemeColor(int color) {
        // -1 asks for the toolbar theme's text colour; if the theme cannot be resolved
        // toolbarColor keeps its value.
        if (color == -1) {
            final int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarAccent = toolbarColor;
        final int accentThemeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentThemeResourceId != 0) {
            // The accent comes from the same theme with toolbarColor as its second argument;
            // without the theme it equals toolbarColor.
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeResourceId), toolbarColor);
        }
        // Play, pause and stop are tinted, and the title and time text recoloured, with
        // toolbarColor.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Receives the stream statistics of a live item and shows them.
    private final class StreamTrackInfoCallback implements StreamInfoTask.DownloadListener {
        private final AudioItem item;

        StreamTrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            // Passes the statistics on to fetchTrackInfo, which shows the dialog on the UI thread.
            fetchTrackInfo(item, streamInfo);
        }

        @Override
        public void onError(String html, int responseCode) {
            // As in StreamInfoListener.5.java: only codes -3 and -1 store the HTML. Any other
            // code leaves the previous lastBadHtml unchanged.
            if ((responseCode == -3) || (responseCode == -1)) {
                lastBadHtml = html;
            }
        }
    }

    // Receives the tag data of a file or remote item and shows it.
    private final class TrackInfoCallback implements com.mivorio.dev513556.app519050.TrackInfoCallback {
        private final AudioItem item;

        TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        /**
         * Ends a file or remote tag fetch. The title is the item's own title. The other tags are
         * shown as returned (empty when the file could not be read), and empty ones have their
         * sections hidden when the dialog is prepared.
         */
        @Override
        public void onTrackInfo(final TrackInfo info) {
            // Cleared before the post so the pending state is gone even if the runnable runs
            // later.
            pendingTask = null;
            pendingItem = null;
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ID_PROGRESS);
                        trackInfoTitle = item.title;
                        // A null info gives empty strings, so the artist, album and year sections
                        // are hidden.
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_ID_TRACK_INFO);
                    }
                });
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // isCurrentItem is worked out before the field is replaced: true when a service
                // exists and holds no playlist or the same one as the old list.
                boolean isCurrentItem = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored name must be a RepeatMode constant name; without one the mode is OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getDefaultPlayMode();
                Playlist newPlaylist = Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {

                    // The loaded playlist takes the saved repeat and shuffle modes before it is
                    // synced, bound and shown.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setSharedPlaylistAndSync(playlist);

                    bindPlaylistToList();

                    // Sends the loaded playlist, with the preference modes applied, back to the
                    // manager for saving.
                    savePlaylist();

                    if (isCurrentItem) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // Resumes the blink if the service is paused on the new playlist.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to an expand, which rebuilds the list from the
                // resource arrays.
                expandPlaylist();
            } else
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, without the extra save because the expand request
                // already asked for saving after expanding.
                boolean isCurrentItem = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getDefaultPlayMode();
                Playlist newPlaylist = Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setSharedPlaylistAndSync(playlist);

                    bindPlaylistToList();

                    if (isCurrentItem) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the animation even when no playlist came back.
                stopRefreshAnimation();
            } else
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628545175_ce1a42fd82.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name; only ERROR_EXPANDING has an effect.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another playlist's
            // playback does not change this screen.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing writes the title, shows pause, stops the blink and zeroes the
                    // progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's state indicator follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position gives 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text arriving while stopped blanks the
                // title unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A non-null error message replaces the title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            final Playlist currentPlaylist = playlist;
            final AudioCacheService cache = audioCacheService;
            if (currentPlaylist != null && cache != null) {
                boolean isOnline = NetworkState.isConnected();
                final AudioService service = audioService;
                if (service != null) {

                    final boolean isCurrentItem = currentPlaylist.isSamePlaylist(service.getPlaylist());

                    // When the service is on another playlist the placeholder from
                    // AudioItem.empty() is used; sameTrack only counts together with
                    // isCurrentItem, so the placeholder never marks a row as playing.
                    AudioItem currentItem = isCurrentItem ? service.getCurrentItem() : AudioItem.empty();
                    int numTracks = currentPlaylist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.matches(currentItem);
                            if (cache.isCached(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                // A cached entry whose file is gone is unmarked; a DOWNLOADED
                                // entry not yet marked is marked when its file exists, or set back
                                // to NONE when it does not.
                                if (cacheItem.cached) {
                                    if (!cachedFileExists(cache, cacheItem.fileName)) {
                                        cache.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachedFileExists(cache, cacheItem.fileName)) {
                                        cache.setCached(url, true);
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // While online, QUEUED downloadable non-live items are queued
                                // again; PLAYING or STREAMING entries that are not the service's
                                // current track become STOPPED.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentItem || !sameTrack)) {
                                    cache.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves it unchanged.
                            if (isCurrentItem && sameTrack) {
                                if (service.isPlaying()) {
                                    cache.setState(url,
                                        service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (service.isPaused()) {
                                    cache.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a service only the file checks run; play states are left unchanged.
                    int numTracks = currentPlaylist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.isCached(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!cachedFileExists(cache, cacheItem.fileName)) {
                                        cache.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachedFileExists(cache, cacheItem.fileName)) {
                                        cache.setCached(url, true);
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only when an entry changed and the task was not canceled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
