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

import com.mivorio.dev513556.app519050.MivorioActivity.ParentChecker;
import com.mivorio.dev513556.app519050.AudioService.PlaybackState;
import com.mivorio.dev513556.app519050.CacheItem.CacheState;
import com.mivorio.dev513556.app519050.Playlist.AdvanceReason;
import com.mivorio.dev513556.app519050.Playlist.PlaylistBuilder;
import com.mivorio.dev513556.app519050.Playlist.PlaylistSource;
import com.mivorio.dev513556.app519050.Playlist.RepeatMode;
import com.mivorio.dev513556.app519050.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Shoutcastradio_1588248484_666342c542 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Layout inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Passed to StationNames.getName when share text falls back to a station name; this class
     * never assigns it after its -1 start.
     */
    int currentTrackIndex = -1;
    // service communication
    private AudioService audioService;

    /**
     * Holds the result of bindService in onStart, so it turns true as soon as the bind request is
     * accepted, before onServiceConnected runs; onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache connection completes and again after onStop; the delete and download
     * menu paths then fall back to starting the cache service with an action intent instead of
     * calling it directly.
     */
    private AudioCacheService audioCacheService;
    // pending ringtone request
    private int pendingRequestType = -1;
    /**
     * Paired with pendingRequestType while a permission prompt or the write-settings screen is
     * open; -1 in both means nothing is pending, and every exit path (grant, deny, dialog cancel,
     * settings refusal) puts both back to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Vertical scroll of the track info dialog's scroll view; captured in onSaveInstanceState,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 each time new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The track info fields below are the text of dialog 2; they are written by showTrackInfo or
     * TrackInfoLoadedCallback and saved under matching keys so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (3); a non-null saved value
     * makes onCreate treat track info as being restored, and it is cleared when results arrive or
     * the fetch is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch; cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile as it is read and written outside the main-thread lifecycle;
     * isDifferentFromLastHtml compares a stream URI against it, and it is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be showing; the dialog's OK button and cancel listener set
     * it back to false, and onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Set from Playlist.isExpandable; when true, onRestart reloads or re-expands the playlist and
     * onStop asks the manager to save it.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private TrackInfoHolder playlistCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors as soon as onCreate runs; themeAccentColor is then derived
     * from it.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Background of the music controls, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * serviceBound turns true in onServiceConnected, while bindPending marks a bind request not
     * yet connected; onStart binds only when both are false, and onStop unbinds when either is
     * set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Request codes 1 to 3 stand for ringtone, notification and alarm, and the same values are
     * stored in pendingRequestType so the permission result can pick the ringtone type.
     */
    private static final int REQUEST_WRITE_PERMISSION = 1;
    private static final int REQUEST_WRITE_PERMISSION2 = 2;
    private static final int REQUEST_WRITE_PERMISSION3 = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITESETTINGS_PERMISSION = 50;
    /**
     * These flags decide which context menu entries appear and which menu groups act; this class
     * never changes them, so with these values only track info and share are added by
     * onCreateContextMenu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
    /**
     * Flipped on every blink tick; since it starts false, the first tick hides the time label and
     * the second shows it again.
     */
    private boolean textBlinkVisible = false;
    /**
     * Each tick of the blink timer toggles the current-time label between visible and invisible;
     * it is started when playback is paused and stopped, with the label forced visible, on the
     * other states and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Each receiver reference is null while unregistered; onStart creates and registers it only
     * when null, and onStop unregisters it and nulls it again, which keeps registrations from
     * doubling.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * When true and no auto-play index is waiting, the service connection or refreshList starts
     * track 0, then clears it; onCreate sets it false.
     */
    private boolean needsRefresh;
    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Remembers a refresh spinner request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Track to start from the launching intent's "AutoPlayTrack" extra; consumed once, by
     * whichever of onServiceConnected and refreshList gets service and playlist first, then reset
     * to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true once the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Held so showRefreshProgress and stopRefreshProgress can expand and collapse its action view;
     * null when the menu removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returning null when the service holds another playlist leaves seeking without a service
        // to act on, so the bar cannot move another activity's track.
        @Override
        AudioService getAudioService() {
            return isCurrentPlaylistPlaying() ? audioService : null;
        }
    };
    /**
     * Refreshes the seek bar and time label from the service position and re-posts itself every
     * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads
                    // "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the result is checked for null below
            // before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Done first so buttons and time reflect the service before the playlist is
            // reconciled.
            updateProgressDisplay();
            if (audioService != null) {
                // If the service was already paused on this playlist, the time label resumes
                // blinking at once.
                if (isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles playlists: an empty service playlist receives ours, while a service
            // holding the same playlist keeps its own instance, which the activity and adapter
            // then adopt so current index and state stay in one object.
            if (playlist != null && audioService != null) {
                // if the service has the same playlist, use that instead.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service doesn't have a playlist. Give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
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
                // A pending auto-play index wins over needsRefresh; both are cleared so the start
                // happens only once per launch.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrack(0);

                    needsRefresh = false;
                }
            }

        }

        // Only the flag is reset; the audioService reference is kept until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The cache is switched to the shared "audio_cache.dat" first, and this activity's own
            // cache file is then merged into it.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1588248484_666342c542_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops the cached track info holder.
            cacheServiceBound = false;
            playlistCache = null;
        }
    };
    private TextView trackTitleView;
    private String statusText;
    private LocalBroadcastManager broadcastManager;

    /**
     * True only for a non-null value that differs from the last failed status page; with
     * lastBadHtml null, any non-null URI gives true, and a URI equal to it gives false so the
     * stream info fetch is skipped.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Inflates the radio options menu, pins share as an always-shown action with its icon or
     * removes it, and keeps the refresh item only when needRefreshAction is set, replaying a
     * spinner request that arrived before the item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                // With refreshMenuItem now set, this expands its action view and clears
                // refreshSpinning.
                showRefreshProgress();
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
     * Builds the controls, list and restored dialog state, then chooses how the playlist arrives:
     * built at once from resources, requested from the playlist manager, or left to a load already
     * running in that manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Shoutcastradio_1588248484_666342c542_activity_title);

        // The stub is replaced by the radio controls layout; NO_ID lets the inflated root keep its
        // own id, and the stub is hidden when inflation yields nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached, and each one gets this activity as its
        // click listener.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes never resize the RecyclerView itself, so it can skip full layout passes
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was open or a fetch was in flight; it
        // then selects a load age of 0 below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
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
            // The saved status text is put back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;

        // When the manager is not busy, an expandable playlist is loaded through the service and a
        // plain one is built here; when it is busy, only the refresh state is set and the spinner
        // shown if it is expanding.
        if (!Shoutcastradio_1588248484_666342c542_PlaylistManager.isLoadingOrExpanding(this)) {
            // checks for expandable tracks and loads the saved playlist, or builds it from the bundled tracks
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1588248484_666342c542_track_types, R.array.Shoutcastradio_1588248484_666342c542_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, sent as the maximum playlist
                    // age; a track-info restore sends 0 instead.
                    startPlaylistLoad(24 * 60 * 60 * 1000L);
                } else {
                    startPlaylistLoad(0L);
                }
            } else {
                // The four resource arrays are read in parallel by addTracks; shuffle comes from
                // the saved mode and repeat starts OFF.
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                playlistBuilder.name = "Shoutcastradio_1588248484_666342c542/radio_playlist_97";
                PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Shoutcastradio_1588248484_666342c542_track_files,
                        R.array.Shoutcastradio_1588248484_666342c542_track_titles,
                        R.array.Shoutcastradio_1588248484_666342c542_track_descriptions,
                        R.array.Shoutcastradio_1588248484_666342c542_track_types);
                trackBuilder.source = PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlayMode();
                trackBuilder.repeatMode = RepeatMode.OFF;
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();

                // Creates or updates the adapter and restores the scroll position for the new
                // playlist.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1588248484_666342c542_track_types, R.array.Shoutcastradio_1588248484_666342c542_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Shoutcastradio_1588248484_666342c542_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // apply early color
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout once the delayed ad load fires.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The item id carries the track index and the group id picks the action, matching how
     * onCreateContextMenu adds items; an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneForPermission(REQUEST_WRITE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION, trackIndex);
                    }
                }
                break;
            case 2:
                // notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneForPermission(REQUEST_WRITE_PERMISSION2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION2, trackIndex);
                    }
                }
                break;
            case 3:
                // alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneForPermission(REQUEST_WRITE_PERMISSION3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION3, trackIndex);
                    }
                }
                break;
            case 4:
                // share
                if (shareAllowed) {
                    String shareText = "";
                    int errorId = 0;
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            shareText = getListeningText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, currentTrackIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }

                    if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Groups 14 and 15 both start the track and log a play event.
            case 14:
                // play
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1588248484_666342c542");
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the current track of the same
                    // playlist the service holds.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Resets the saved progress of the track to 0 in the cache, stopping playback
                // first when that row is the one playing, then redraws the list.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // cancel
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int pendingId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1588248484_666342c542_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }

                        Intent loadIntent = Shoutcastradio_1588248484_666342c542_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1588248484_666342c542_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // two do not share an identity.
                        PendingIntent autoPlayPending = PendingIntent.getService(this, pendingId, autoPlayIntent, 0);
                        // A null PendingIntent means playback could not be scheduled, and only an
                        // error toast is shown.
                        if (autoPlayPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayPending);
                            } else {
                                // start download and play when complete.
                                Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoPlayPending);
                                startService(intent);

                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1588248484_666342c542");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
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
     * Builds "title (album, artist, year)", leaving out empty parts, then appends the URI when it
     * is shareable. For example, T, Al, Y gives "T (Al, Y)", and T with only artist Ar gives "T
     * (Ar)". Without a title only the URI is used. The result is wrapped in
     * R.string.listening_to unless it is empty.
     */
    private String getListeningText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String info = audioItem.title;
            if (info != null && info.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    info += " (";

                    if (hasAlbum) {
                        info += album;

                        if (hasArtist) {
                            info += ", " + artist;
                        }

                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }

                    info += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audioItem.uri;
                }

                shareText = info;
            } else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        if (shareText.length() > 0) {
            shareText = getString(R.string.listening_to, shareText);
        }
        return shareText;
    }

    /**
     * The request code is the pending ringtone type; a result counts as granted only when the
     * first entry is PERMISSION_GRANTED, so an empty result array is a denial, and the pending
     * pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION:
                if (granted) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_PERMISSION2:
                if (granted) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_PERMISSION3:
                if (granted) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending pair, then asks for external storage write access, with a confirm dialog
     * first when the platform wants a rationale; when access is already held, the ringtone type is
     * applied at once and the pair cleared.
     */
    private void setRingtoneForPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestType at
                                        // click time, so onRequestPermissionsResult can recover
                                        // the type.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1588248484_666342c542.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Shoutcastradio_1588248484_666342c542.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            switch (requestType) {
                case REQUEST_WRITE_PERMISSION:
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_PERMISSION2:
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_PERMISSION3:
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to confirm, then opens the system write-settings screen for this package;
     * onActivityResult re-checks access and continues through setRingtoneForPermission with the
     * pair stored here.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, REQUEST_WRITESETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id, while
     * back or outside touches reach the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * On return from the settings screen, the pending request resumes only when access was granted
     * and both pending values are set; otherwise the pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITESETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setRingtoneForPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runtime write-settings access exists from Android M (API 23); earlier versions are treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that a ringtone goes only to a device with a phone radio; it
     * then passes item, folder and type to SetRingtoneService.
     */
    private void setRingtoneForItem(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem playlistItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    playlistItem = playlist.getItem(trackIndex);
                }
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Items that return false are also offered to the superclass; the shuffle items return false
     * even after changing the mode, and the repeat items return false only when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        Intent sendIntent = null;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    retVal = false;
                }
                break;
            // The list position is saved before expanding so refreshList can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1588248484_666342c542");
                break;
            case R.id.goto_current_track:
                // This screen shows a "no current track" toast for this item whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Prefers the service's now-playing text, skipping the "no track" placeholder, and
                // appends a shareable URI; without a current service track it uses the playlist's
                // current item, and an empty result falls back to a station name.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = getListeningText(audioItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, currentTrackIndex));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            default:
                retVal = false;
                break;
        }
        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, each of artist, album, year, shoutcast and
     * description showing its heading, line and text only when non-empty; preparing dialog 3
     * starts the fetch behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String info = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        info = trackInfoTitle;
                    } else {
                        // An empty title shows the track_has_no_title string instead.
                        info = getString(R.string.track_has_no_title);
                    }
                    textView.setText(info);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out its text,
                            // when the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                final boolean streaming = audioItem.type.isLiveStream();
                // A live stream whose URI equals the last failed status page skips the network and
                // shows empty stream info at once.
                if (streaming) {
                    final String uri = audioItem.uri;
                    if (isDifferentFromLastHtml(uri)) {
                        gettingTrackInfoItem = audioItem;

                        // ShowTrackInfoDownloadListener keeps a failed status page in lastBadHtml
                        // and shows the stream info (empty after a failure).
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new ShowTrackInfoDownloadListener(this, audioItem));
                        trackInfoTask = streamInfoTask;

                        streamInfoTask.execute(new String[]{uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = audioItem;

                    TrackInfoCallback trackInfoListener = new TrackInfoLoadedCallback(this, audioItem);

                    // Assets open synchronously here; an IOException clears the fetch state and
                    // posts showTrackInfo with no stream info, so the progress dialog still gives
                    // way to basic details.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            // Asset paths are relative to the playlist's asset folder; for
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets are read by
                        // RemoteTrackInfoTask from their URI.
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = remoteTrackInfoTask;

                        remoteTrackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on a later main-thread
                // turn rather than inside its own preparation.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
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
     * Clears the fetch state at once, then on the main thread swaps progress dialog 3 for info
     * dialog 2; only a non-null StreamInfo other than the StreamInfo.empty() instance adds song
     * title and listener lines.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // A song title is appended after two line separators, so station "A"
                        // playing "B" shows "A", a blank line, then "B".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + crlf + crlf + streamInfo.getSongTitle() : audioItem.title;
                        // A non-zero status reads as online; listener counts, peak, maximum and
                        // bitrate each take their own line.
                        shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Stream info has no tags, so artist, album and year are blanked and only the
                    // item's description is kept.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Play gives the service this playlist and starts at its current index, or 0 without a
     * playlist; prev and next drive the service only when it holds this playlist and otherwise
     * just move the playlist's own cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1588248484_666342c542");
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
                if (isCurrentPlaylistPlaying()) {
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
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffled, so one tap from it turns
                // shuffle off.
                ShuffleMode shuffleMode = getPlayMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, a missing playlist
                // or mode counting as OFF.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes it so
     * it is built fresh next time; dialog 2 wraps a newly inflated info view saved in
     * trackInfoView for onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only tears down when a fetch is running; removeDialog(3)
                        // makes the next showDialog(3) build a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        }).create();

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For an expandable playlist, refreshes ads and reacts to the manager's stored status:
     * EXPANDED expands again, SAVED reloads with a one-day age, other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Shoutcastradio_1588248484_666342c542_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // reexpand the playlist
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags that a non-configuration instance was handed over; onPause sets it false again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the dialog's scroll offset is captured only while the
     * info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless bound or pending, binds the cache
     * service, registers three local receivers for service, ringtone and playlist manager
     * broadcasts, then redraws progress.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (!serviceBound && !bindPending) {
            bindPending = true;

            // bind to service
            Intent bindIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's return value becomes the flag, so a refused bind leaves it false and
            // onStart tries again next time.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect broadcast receivers for UI updates
        if (audioServiceReceiver == null) {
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Binding completes later, so this uses an audioService kept from an earlier start, if
        // any; onServiceConnected redraws again once connected.
        updateProgressDisplay();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases bindings and receivers, halts the progress loop and blinking, and drops cached
     * views so later updates look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean expanding = Shoutcastradio_1588248484_666342c542_PlaylistManager.isSavingOrExpanding(this);
            if (!expanding) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the service
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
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

        // Only the time label's queue is cleared here.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            // The label is forced visible so a blink stopped mid-cycle does not leave it hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // updateProgressDisplay sets the title only while this is null, so clearing it makes the
        // next update rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * The scroll position is saved each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info fetch before the activity goes away and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 leaves the controls' colour unchanged, and the text colour goes on to
     * applyThemeColors, where -1 means read it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(color);
    }

    /**
     * With -1, themeColor comes from the toolbar theme's text colour when that theme resolves,
     * else keeps its old value; the accent is derived from it, and the play, pause and stop icons,
     * title and time label are tinted with it.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        themeAccentColor = themeColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1588248484_666342c542_activity_title);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Parent activity classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // test for a phone radio
    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a radio; only a phone type of
        // PHONE_TYPE_NONE gives false.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise true only if a file
     * exists at the path the cache service gives for it.
     */
    private static boolean isFileCachedFor(Shoutcastradio_1588248484_666342c542 audioActivity, String url) {
        boolean cached = false;

        if (audioActivity.audioCacheService != null && url != null && url.length() > 0) {
            cached = new File(audioActivity.audioCacheService.getCachePath(url)).exists();
        }

        return cached;
    }

    /**
     * With a refresh item present, its action view is expanded now; without one the request is
     * remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean loadNow = true;

        if (refreshMenuItem != null) {
            loadNow = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshSpinning = loadNow;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Acts only when the service holds this playlist: sets the title if no title view is cached,
     * shows the position or "0:00", restarts the one-second loop while playing and switches play
     * and pause.
     */
    private void updateProgressDisplay() {
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying() && currentTimeView != null) {
                        // Removing before posting keeps a single progress loop even when this runs
                        // several times.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean play) {

        play = play && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the manager's current playlist to one built from name and modes with no addTracks call,
     * sends EXPAND with the four resource array ids, file name and save-after-expanding flag, and
     * starts the spinner; the result returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1588248484_666342c542_PlaylistManager.class);

        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.name = "Shoutcastradio_1588248484_666342c542/radio_playlist_97";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlayMode();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();

        Shoutcastradio_1588248484_666342c542_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1588248484_666342c542_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1588248484_666342c542_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1588248484_666342c542_track_descriptions);

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1588248484_666342c542_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1588248484_666342c542_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver
     * falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1588248484_666342c542_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1588248484_666342c542_playlist.json");
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The manager saves whatever playlist is set as its current one, so that is set before the
     * service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1588248484_666342c542_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1588248484_666342c542_playlist.json");
        Shoutcastradio_1588248484_666342c542_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Creates the adapter once and swaps playlists afterwards, restores scroll, then honours a
     * pending auto-play or refresh only when the service is stopped, or paused on a different
     * playlist; either way the request is used up.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1588248484_666342c542));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean servicePlaylistIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrackIndex);
                } else if (audioService.isPaused() && !servicePlaylistIsOurs) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                needsRefresh = false;
            } else if (needsRefresh) {
                boolean servicePlaylistIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !servicePlaylistIsOurs) {
                    playTrack(0);
                }

                needsRefresh = false;
            }
        }
    }

    /**
     * One preferences file shared by name across activities; it holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved mode wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL;
     * valueOf throws if the saved name is not a ShuffleMode constant.
     */
    private ShuffleMode getPlayMode() {
        ShuffleMode shuffleMode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            shuffleMode = ShuffleMode.valueOf(saved);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is, with the playlist's playback state name
     * and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefs = preferences.edit();
                if (prefs != null) {
                    prefs.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefs.putString("playerState", playlist.playbackState.name());
                        prefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefs.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 when none was saved.
     */
    private void restoreListPosition() {

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Sets the mode on both this activity's playlist and the service's, which may be one object,
     * persists it as PLAYLIST_MODE and shows an optional toast.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Applies the mode to the service and playlist and saves it as REPEAT_MODE, which the playlist
     * receiver reads back after each load or expand.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The toast is made once with empty text and its text replaced on each call.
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

    // Localized name of the given ringtone type.
    private String getRingtoneTypeName(int type) {
        // Throws IllegalArgumentException for any type other than alarm, ringtone or notification.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * The label is looked up on first use and then reused.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Negative indexes are ignored; any other tap starts the track and logs a play event.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;

        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1588248484_666342c542");
    }

    /**
     * Moves the playlist's current index first, then, if the adapter has an item there and the
     * service is known, hands the playlist over and starts PLAY at that index; without a service
     * only the index changes.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            // now start playing it
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view lets the next progress update set the new title.
                trackTitleView = null;
                // When not bound, the play intent doubles as the bind intent so onServiceConnected
                // can finish the start.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // service already exists
                    updateProgressDisplay();
                }
            }
        }
    }

    /**
     * statusText is kept so the title can be saved and restored across recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The group ids used here are the ones onContextItemSelected switches on, and each item id is
     * the track index; the ringtone entry needs a phone radio as well as its flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // track info
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasPhoneRadio()) {
                    // ringtone
                    menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                // notification
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                // alarm
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                // share
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // The service playlist must already match ours or be the same playlist as the loaded one;
        // otherwise the method returns without touching the service.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if its item is the service's current item;
                    // otherwise the current item is looked up in the loaded playlist by item, then
                    // by URI, giving -1 when neither finds it.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = loadedPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded playlist takes on the service's live playback state before replacing
                // the service's playlist.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to playlist manager broadcasts: a loaded or expanded playlist replaces the field and
     * is synced to the service and list; NOT_LOADED falls back to expanding, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's playlist
                // with the previous playlist.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode shuffleMode = getPlayMode();
                Playlist loadedPlaylist = Shoutcastradio_1588248484_666342c542_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded or expanded playlist comes back with the saved repeat mode, else
                    // OFF, and the current shuffle mode; whatever modes were stored with it are
                    // overwritten.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // A freshly loaded playlist is saved back with the modes just applied.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressDisplay();
                    if (audioService != null) {
                        // A paused service on this playlist restarts the blinking time label.
                        if (isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode shuffleMode = getPlayMode();
                Playlist loadedPlaylist = Shoutcastradio_1588248484_666342c542_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1588248484_666342c542.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    // update UI as appropriate

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from audio service broadcasts, ignoring every broadcast while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                PlaybackState playbackState = PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing takes the title from the service, shows pause, stops blinking and
                    // resets seek bar and time to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // reset the track time to 0
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateProgressDisplay();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets seek and time, shows play and clears the title unless it is
                    // the "no track" placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0, shown as "0:00".
                    int pos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String trackTime = TimeFormatter.format(pos);
                    setCurrentTimeText(trackTime);
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    String trackTime = TimeFormatter.format(pos);
                    setCurrentTimeText(trackTime);
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text shows the "no track" placeholder; while stopped, a title other than
                // the placeholder is blanked instead of showing new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                // Error messages replace the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // The steps of showing a file's tags, called by TrackInfoLoadedCallback.
    void clearTrackInfo() {
        // Each helper resets one field; TrackInfoLoadedCallback calls them to end the task, reset
        // the scroll and clear the pending item.
        trackInfoTask = null;
    }

    void createTrackInfos() {
        gettingTrackInfoItem = null;
    }

    void setupTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // TrackInfoLoadedCallback.java is another activity's; this activity's own
    // TrackInfoLoadedCallback is nested here.
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        /**
         * Holds the activity and item; onTrackInfo removes progress dialog 3, copies the tags,
         * blank when trackInfo is null, keeps the item's title and description, and shows dialog
         * 2.
         */
        final Shoutcastradio_1588248484_666342c542 owner;
        final AudioItem item;

        TrackInfoLoadedCallback(Shoutcastradio_1588248484_666342c542 _owner, AudioItem _item) {
            owner = _owner;
            item = _item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.setupTrackInfoDialog();
            owner.showingTrackInfo = true;
            owner.createTrackInfos();
            owner.showDialog(2);
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback; the outerActivity field must
     * be set before execute, as doInBackground reads it.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1588248484_666342c542 outerActivity;

        /**
         * With a bound cache service: marks missing files as uncached, turns DOWNLOADED records
         * into cached or NONE, requeues QUEUED downloads when connected, stops stale PLAYING or
         * STREAMING records and tags the current track; without an audio service only file checks
         * run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            Playlist playingPlaylist = outerActivity.playlist;
            if (playingPlaylist != null && outerActivity.audioCacheService != null) {

                boolean allowCache = NetworkState.isConnected();
                if (outerActivity.audioService != null) {
                    boolean playingOrStreaming = outerActivity.playlist.isSamePlaylist(outerActivity.audioService.getPlaylist());
                    // AudioItem.empty() gives the currentTrack check a non-null item when the
                    // service holds another playlist.
                    AudioItem serviceAudioItem = playingOrStreaming ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = outerActivity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = outerActivity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean currentTrack = audioItem.matches(serviceAudioItem);
                            if (outerActivity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = outerActivity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    // is the file still in the cache?
                                    boolean fileInCache = isFileCachedFor(outerActivity, cacheItem.fileName);
                                    if (!fileInCache) {
                                        outerActivity.audioCacheService.setCached(fromUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // is the file still in the cache?
                                    boolean fileInCache = isFileCachedFor(outerActivity, cacheItem.fileName);

                                    if (fileInCache) {
                                        outerActivity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        outerActivity.audioCacheService.setState(fromUri, CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                // might need to start downloading again
                                CacheState cacheState = cacheItem.state;
                                if (allowCache && cacheState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        outerActivity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // A record still marked playing or streaming becomes STOPPED
                                    // unless it is the service's current track on this playlist.
                                    if (!playingOrStreaming || !currentTrack) {
                                        outerActivity.audioCacheService.setState(fromUri, CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            if (playingOrStreaming && currentTrack) {
                                CacheState cacheState;
                                if (outerActivity.audioService.isPlaying()) {
                                    if (outerActivity.audioService.isStreaming()) {
                                        cacheState = CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track neither playing nor paused gets no new
                                    // state.
                                    if (!outerActivity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheState.PAUSED;
                                }

                                outerActivity.audioCacheService.setState(fromUri, cacheState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    int trackCount = outerActivity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = outerActivity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (outerActivity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = outerActivity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    // is the file still in the cache?
                                    boolean fileInCache = isFileCachedFor(outerActivity, cacheItem.fileName);
                                    if (fileInCache) {
                                        continue;
                                    }

                                    outerActivity.audioCacheService.setCached(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    // is the file still in the cache?
                                    boolean fileInCache = isFileCachedFor(outerActivity, cacheItem.fileName);

                                    if (fileInCache) {
                                        outerActivity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        outerActivity.audioCacheService.setState(fromUri, CacheState.NONE);
                                    }
                                }

                                modified = true;
                            }
                        }
                    }
                }
            } else if (outerActivity.playlist != null) {
                AudioCacheService cacheService = outerActivity.audioCacheService;
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The boolean from doInBackground is unboxed; the list is redrawn only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && outerActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
