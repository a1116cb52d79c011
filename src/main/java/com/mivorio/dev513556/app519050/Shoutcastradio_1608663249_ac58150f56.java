/*
 * Runs one radio-station screen: a list of the station's tracks and streams, play, pause and stop
 * controls, a seek bar and a time label, all kept in step with a bound AudioService. The playlist
 * is either built in onCreate from resource arrays or loaded and expanded by the station's
 * PlaylistManager service, which answers through PlaylistManagerReceiver; applyPlaylist and
 * onServiceConnected then decide whether the service gets it. AudioService broadcasts state,
 * position and now-playing text, which AudioServiceReceiver turns into screen updates. onStart
 * binds the audio and cache services and registers three local receivers, and onStop undoes all of
 * it, so service references and receivers are live only between the two. Each cache-service
 * connection launches a CacheSyncTask that reconciles cache entries with files and playback state,
 * while context-menu actions drive downloads, sound setting after permission checks, sharing and a
 * track-info dialog filled by async lookups.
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

public class Shoutcastradio_1608663249_ac58150f56 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the activity's managed dialogs (showDialog, removeDialog, onCreateDialog,
     * onPrepareDialog). GETTING_TRACK_INFO is a spinner whose preparation starts the lookup; when
     * the lookup ends the spinner is removed and TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateContextMenu passes the list position as the item id, so
     * onContextItemSelected learns the action from the group id and the track from the item id.
     */
    private static final int MENU_CONTEXT_SET_RINGTONE = 1;
    private static final int MENU_CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_SET_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_GET_TRACK_INFO = 6;

    /**
     * Request codes for the storage permission prompt, one per sound kind, so
     * onRequestPermissionsResult knows which sound to set once the grant arrives.
     * PERMISSION_REQUEST_WRITE_SETTINGS instead tags the system write-settings screen started for
     * a result.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound kinds handed to SetRingtoneService and named by getRingtoneTypeName, which throws for
     * any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    private static boolean firstRunPending = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means no station chosen yet, and onCreate then takes the default index. The index feeds
     * StationNames.getName for the fallback share text.
     */
    int stationId = -1;

    /**
     * A ringtone request parked while a permission dialog or the write-settings screen is up.
     * permissionRequestCode holds one of the PERMISSION_REQUEST_SET_* codes and
     * pendingRingtoneType holds the list position passed to requestRingtone; -1 in either means
     * nothing is waiting, and the handlers reset both to -1 when the flow ends or is declined.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under StatusText and shown again by onCreate; the receivers compare it with the no_track
     * string before blanking the title.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * Start values for the control tint, overwritten by applyToolbarColor at the end of onCreate
     * and again when the toolbar swatch arrives.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarColor;
    private int accentColor = 0xdfffffff;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * while it is false.
     */
    private boolean serviceConnected = false;
    /**
     * Stays true from bindService until the connection is made or onStop, which keeps onStart from
     * binding a second time.
     */
    private boolean serviceBinding = false;

    /**
     * While false, onCreateContextMenu leaves out the matching entry and onContextItemSelected
     * ignores that group.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled guards the context-menu share entry; shareVisible decides whether the toolbar
     * share action is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * The visibility the next blink tick applies to the time label; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so dialog changes posted from track-info
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * cacheBound takes the result of bindService in onStart, so it is true while a bind is pending
     * or live and keeps onStart from binding twice. audioCacheService is the live reference, null
     * before the connection and after onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private TrackInfoHolder trackInfoHolder;

    /**
     * displayRotation is the screen rotation read in onCreate. autoPlayTrack is the AutoPlayTrack
     * extra of a fresh launch, -1 when absent; it is consumed once, by onServiceConnected or
     * refreshPlaylistView, whichever first finds both a playlist and a service.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding made by onStart or playTrack and brings the screen and the
     * service into agreement about which playlist is current.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder carries only a reference, and the result can be null, which is why the
            // later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            serviceBinding = false;

            isPlaybackReady();

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

                startBlinking();
            }

            // Playlist handover. If the service already holds a non-empty playlist that is the
            // same as this screen's, the screen adopts the service's object and the adapter shows
            // it; if the service holds nothing or an empty list, the screen's playlist is given to
            // it. A different non-empty playlist in the service is left alone, so another
            // station's playback is not disturbed.
            if (playlist != null && audioService != null) {

                Playlist p = audioService.getPlaylist();

                if (p != null && p.size() != 0) {

                    if (playlist.isSamePlaylist(p)) {

                        playlist = p;

                        audioService.playerType = 3;

                        audioService.setAutoPlay(isRestartPending());

                        isRestartPending();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.setPlaylist(p);
                        }
                    }

                } else {

                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    audioService.setAutoPlay(isRestartPending());
                }

                isRestartPending();

                // A launch request for a track beats resumeFromStart, and both flags are cleared
                // so the start happens once: an intent with AutoPlayTrack 2 plays track 2 on the
                // first connection, and a rebind after onStop does not start it again.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    resumeFromStart = false;

                    return;
                }

                if (resumeFromStart) {

                    playTrack(0);

                    resumeFromStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Gives the seek listener a service only while it plays this screen's playlist, so
        // dragging the bar here cannot move another station's playback.
        @Override
        AudioService getAudioService() {
            return isPlayingCurrentPlaylist() ? audioService : null;
        }
    };

    /**
     * Binding to the cache service triggers one reconciliation pass over this playlist's cache
     * entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switchCache runs before mergeCache, and audioCacheService is set before the task
            // starts, because doInBackground reads that field once when it begins.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1608663249_ac58150f56_cache.dat");

            // A new task per connection; onStop cancels the one held here.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1608663249_ac58150f56.this;
            cacheSyncTask.execute();

            isRestartPending();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // trackInfoHolder is cleared here and nowhere else in this class.
            cacheBound = false;
            trackInfoHolder = null;

            isRestartPending();
        }
    };

    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * When true, the next onServiceConnected or refreshPlaylistView that finds a playlist starts
     * track 0; onCreate sets it false and both places clear it after use.
     */
    private boolean resumeFromStart;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            TextView textView = Shoutcastradio_1608663249_ac58150f56.this.currentTimeView;

            // The label is looked up lazily by setCurrentTimeText, so ticks before that lookup do
            // nothing.
            if (textView != null) {

                if (blinkVisible) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The reconciliation task started on the latest cache connection; onStop cancels it and drops
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Updates the time label, and the seek bar when there is one, from the service position once a
     * second. It posts itself again only while the service is playing, so a pause or stop ends the
     * loop without any removeCallbacks call.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int seekPosition = audioService.getPosition();

                    // getPosition gives -1 when there is no position, and the label then reads
                    // 0:00.
                    if (seekPosition != -1) {

                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));

                    } else {

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                    return;
                }

                // No seek bar (before onStart or after onStop): only the label is updated, and the
                // loop continues on the label view.
                isPlaybackReady();

                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {

                    setCurrentTimeText(TimeFormatter.format(seekPosition));

                } else {

                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {

                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Track-info dialog state. The lookup callbacks fill the text fields, onPrepareDialog reads
     * them, and onSaveInstanceState writes them out so a recreated activity can show the same
     * dialog. trackInfoItem is the item whose lookup runs and trackInfoTask the task doing it;
     * both are null when no lookup runs.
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
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * The stream URI of the last live stream whose status page failed; isNewBadHtml uses it so the
     * same URI is not fetched again. TrackDownloadListener.onError writes it and the main thread
     * reads it, hence volatile.
     */
    volatile String lastBadHtml;

    /**
     * Registered in onStart and dropped in onStop, like the other two receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track arrays need PlaylistManager to expand them; the playlist is then loaded,
     * expanded and saved through that service, onStop saves it, onRestart reloads it and the
     * refresh menu item is offered.
     */
    private boolean playlistExpandable;

    private boolean retainingInstance;

    /**
     * The layout manager's position is saved by saveListState and restored by restoreListIndex.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * refreshMenuItem is the refresh action, present only when refreshNeeded is set.
     * progressActionPending records a spinner request made before the menu existed, so
     * onCreateOptionsMenu can start it; it also survives recreation in the bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean progressActionPending;
    private boolean refreshNeeded;

    /**
     * The playlist shown on screen. It can be built in onCreate, replaced by the one
     * PlaylistManager loads or expands, or swapped for the service's own object when both are the
     * same playlist.
     */
    private Playlist playlist;

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1608663249_ac58150f56_activity_title);

        // Fills the controls stub with the radio layout; NO_ID leaves the inflated root's own id
        // as it is.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {

            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {

                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached; any that the layout lacks stay null and get no
        // listener.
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

        // This lookup only installs the seek listener; the seekBar field used for progress is
        // assigned in onStart.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);

        if (seekBarView != null) {

            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes do not change the RecyclerView's own size, so it need not re-measure itself
        // for them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The default station comes from StationNames unless a value is already set.
        if (stationId == -1) {

            stationId = StationNames.getDefaultIndex(this);
        }

        boolean restoredFromBundle;

        // restoredFromBundle ends true when the info dialog was showing or a lookup was in flight,
        // and then the playlist load below asks for a max age of 0.
        if (savedInstanceState != null) {

            restoredFromBundle = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredFromBundle;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {

                restoredFromBundle = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {

                setTrackTitle(statusText);
            }

            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {

            restoredFromBundle = false;
        }

        final Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so a rotation does not play the requested
        // track again.
        if (intent != null && savedInstanceState == null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeFromStart = false;

        // Three cases. PlaylistManager idle with expandable arrays: load the saved file, and the
        // manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Idle and not expandable:
        // build the playlist here from the four resource arrays. Manager busy: wait for its
        // broadcast and put the spinner up if it is expanding.
        if (!Shoutcastradio_1608663249_ac58150f56_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1608663249_ac58150f56_track_types, R.array.Shoutcastradio_1608663249_ac58150f56_track_files);

            // Example: a fresh launch with no dialog gives a max age of DAY_IN_MILLIS; a
            // recreation that was showing track info gives 0.
            if (playlistExpandable) {

                refreshNeeded = true;

                // Accept a cached playlist up to a day old, unless state was restored
                startPlaylistLoad(!showingTrackInfo && !restoredFromBundle ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {

                // Same name, source, modes and owner class as the playlist expandPlaylist builds.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Shoutcastradio_1608663249_ac58150f56/radio_playlist_5";

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Shoutcastradio_1608663249_ac58150f56_track_files, R.array.Shoutcastradio_1608663249_ac58150f56_track_titles,
                        R.array.Shoutcastradio_1608663249_ac58150f56_track_descriptions, R.array.Shoutcastradio_1608663249_ac58150f56_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                // Repeat starts OFF here, while loaded or expanded playlists take REPEAT_MODE from
                // preferences.
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }

        } else {

            // After recreation both flags come from the bundle instead.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1608663249_ac58150f56_track_types, R.array.Shoutcastradio_1608663249_ac58150f56_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Shoutcastradio_1608663249_ac58150f56_PlaylistManager.isExpanding(this)) {

                startProgressAction();
            }
        }

        // Volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {

            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the toolbar theme's text color is used.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Shoutcastradio_1608663249_ac58150f56_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {

            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608663249_ac58150f56");
    }

    /**
     * Makes position current in the local playlist and, when both an item at that position and the
     * service exist, hands the playlist to the service and sends it a play request with the index.
     * Without an item or a service, only the local index moves.
     */
    private void playTrack(int position) {

        if (playlist != null) {

            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;

        if (adapter != null) {

            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);

            audioService.playerType = 3;

            // An explicit play turns autoplay off so the service does not also start something on
            // its own.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);

            // Sent through startService as well as binding, so playback does not depend on this
            // activity staying bound.
            startService(intent);

            // Dropping the cached view makes updatePlaybackUi set the title again from the
            // service's now-playing text.
            trackTitleView = null;

            // audioService can still point at a service while unbound, after onStop or a
            // disconnect; binding again lets onServiceConnected bring the screen up to date.
            if (!serviceConnected) {

                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

                return;
            }

            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String trackTitle) {

        // Stored first, so the text is saved even when the view is missing.
        statusText = trackTitle;

        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Sets the mode on the local playlist and, since it may be a separate object, on the service's
     * too, then stores it under PLAYLIST_MODE and shows message when one is given. Example: the
     * shuffle indicator on SEQUENTIAL calls this with SHUFFLE and the shuffle-on text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {

            playlist.shuffleMode = mode;
        }

        Playlist p = null;

        if (audioService != null) {

            p = audioService.getPlaylist();
        }

        if (p != null) {

            p.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", mode.name());

                // commit writes at once, so the next getCurrentShuffleMode reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * Precedence: the stored PLAYLIST_MODE, then the local playlist, then the service, then
     * SEQUENTIAL. Example: nothing stored, no playlist yet and no service gives SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {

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
     * Same pattern as setShuffleMode, except that the service gets the mode through setRepeatMode
     * and the stored key is REPEAT_MODE, which PlaylistManagerReceiver applies to each loaded
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {

            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {

            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * Background pass that brings the cache service's entries for this playlist in line with the
     * files on disk and, when a playback service is bound, with its state. It returns whether
     * anything changed, and onPostExecute then redraws the list on the main thread unless the task
     * was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Shoutcastradio_1608663249_ac58150f56 activity;

        @Override
        protected final void onPostExecute(final Object result) {

            Boolean dirty = (Boolean) result;

            if (!isCancelled() && dirty && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(final Object[] params) {

            // Fields are read once, so later changes on the activity do not affect a running pass.
            Playlist currentPlaylist = activity.playlist;
            final AudioService playbackService = activity.audioService;
            final AudioCacheService cacheService = activity.audioCacheService;
            boolean dirty = false;

            if (currentPlaylist != null && cacheService != null) {

                // Queued downloads are restarted only while a network connection exists.
                boolean online = NetworkState.isConnected();

                if (playbackService != null) {

                    boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(playbackService.getPlaylist());
                    // When another playlist plays, sameTrack is only used together with a false
                    // playingCurrentPlaylist, so the placeholder never marks a track.
                    AudioItem currentItem = playingCurrentPlaylist ? playbackService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();

                    // The loop stops early once onStop cancels the task.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = currentPlaylist.getItem(i);

                        if (audioItem == null) {

                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean sameTrack = audioItem.matches(currentItem);

                        if (cacheService.contains(uri)) {

                            CacheItem item = cacheService.getCacheItem(uri);

                            if (item.cached) {

                                // A cached flag survives only with its file present.
                                if (!activity.isCachedFile(cacheService, item.fileName)) {

                                    cacheService.setCached(uri, false);

                                    dirty = true;
                                }

                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                // A finished download is promoted to cached under the same file
                                // condition. Otherwise its state drops back to NONE.
                                if (activity.isCachedFile(cacheService, item.fileName)) {

                                    cacheService.setCached(uri, true);

                                } else {

                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                dirty = true;
                            }

                            // Queued, downloadable, non-live items are queued again while online.
                            // A PLAYING or STREAMING mark on an item that is not the current track
                            // of this playlist becomes STOPPED. Example: track 3 still marked
                            // PLAYING after the service moved to track 4 of the same playlist
                            // turns STOPPED here, and track 4 is marked below.
                            CacheItem.CacheState cacheState = item.state;

                            if (online && cacheState == CacheItem.CacheState.QUEUED) {

                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                    cacheService.queueDownload(audioItem.uri);
                                }

                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !sameTrack)) {

                                cacheService.setState(uri, CacheItem.CacheState.STOPPED);

                                dirty = true;
                            }
                        }

                        // The current track's mark follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; when the service is neither, the mark is
                        // left as it is. This write happens even when the cache had no entry for
                        // the URI.
                        if (playingCurrentPlaylist && sameTrack) {

                            CacheItem.CacheState state;

                            if (playbackService.isPlaying()) {

                                if (playbackService.isStreaming()) {

                                    state = CacheItem.CacheState.STREAMING;

                                } else {

                                    state = CacheItem.CacheState.PLAYING;
                                }

                            } else {

                                if (!playbackService.isPaused()) {

                                    continue;
                                }

                                state = CacheItem.CacheState.PAUSED;
                            }

                            cacheService.setState(uri, state);

                            dirty = true;
                        }
                    }

                } else {

                    // Without a playback service only the file checks run, and no playback marks
                    // change.
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = currentPlaylist.getItem(i);

                        if (audioItem == null) {

                            continue;
                        }

                        String uri = audioItem.uri;

                        if (cacheService.contains(uri)) {

                            CacheItem item = cacheService.getCacheItem(uri);

                            if (item.cached) {

                                if (activity.isCachedFile(cacheService, item.fileName)) {

                                    continue;
                                }

                                cacheService.setCached(uri, false);

                            } else {

                                if (item.state != CacheItem.CacheState.DOWNLOADED) {

                                    continue;
                                }

                                if (activity.isCachedFile(cacheService, item.fileName)) {

                                    cacheService.setCached(uri, true);

                                } else {

                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            dirty = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {

                AudioCacheService service = activity.audioCacheService;
            }

            return dirty;
        }
    }

    /**
     * Turns AudioService broadcasts into screen updates. Every broadcast is ignored unless the
     * service plays this screen's playlist, so another station's playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {

                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");

                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {

                    // A new track is starting: show its text and the pause button, stop blinking
                    // and reset progress to 0:00.
                    case Preparing:

                        if (audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // Stopped: reset progress and buttons, and blank the title unless it already
                    // reads no_track.
                    case Stopped:

                        resetProgress();

                        updatePlayButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }

                        break;

                    // Playing: updatePlaybackUi restarts the once-a-second progress loop and
                    // refreshes the title if its view was dropped.
                    case Playing:

                        getPlayOnReady();

                        isPlaybackReady();

                        updatePlaybackUi();

                        updatePlayButtons(true);

                        stopBlinking();

                        break;

                    // Paused: show the play button and blink the time label.
                    case Paused:

                        updatePlayButtons(false);

                        startBlinking();

                        break;

                    default:

                        break;
                }

                // The currently playing track may have changed, so refresh the list.

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {

                // The position comes with the broadcast, 0 if absent; without a seek bar only the
                // label changes.
                if (seekBar != null) {

                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));

                } else {

                    isPlaybackReady();

                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                isProgressEnabled();

                // Empty or missing text shows no_track. Non-empty text is blanked while the
                // service is stopped and the title is not already no_track, so a stopped player
                // does not show a stale track.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");

                if (nowPlaying != null && nowPlaying.length() != 0) {

                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                        nowPlaying = "";
                    }

                } else {

                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {

                // An error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");

                if (errorMessage != null) {

                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles PlaylistManager results. A load or an expansion replaces the screen's playlist,
     * applies the stored repeat mode and the current shuffle mode, passes it to the service where
     * that fits and redraws; a missing saved file starts an expansion; an expansion error ends the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds this screen's previous one, so the new version may take its place there.
                boolean alreadyPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist starts with the saved repeat mode, else OFF, and the current
                // shuffle mode, whatever the file stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1608663249_ac58150f56_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is written back, so the file carries the modes just
                    // applied.
                    savePlaylist();

                    // The service gets the new object only in the cases decided by alreadyPlaying
                    // above.
                    if (alreadyPlaying) {

                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    getPlayOnReady();

                    isPlaybackReady();

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

                        startBlinking();
                    }

                    isRestartPending();
                }

            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file: build the playlist from the resource arrays instead.
                expandPlaylist();

            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load but without savePlaylist, since expandPlaylist asked the
                // manager to save after expanding; the spinner ends whether or not a playlist
                // arrived.
                boolean alreadyPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1608663249_ac58150f56_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshPlaylistView();

                    if (alreadyPlaying) {

                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    isRestartPending();
                }

                stopProgressAction();

            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING is acted on; other statuses are ignored. A status that is
                // not a PlaylistStatus name makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {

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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {

                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            isRestartPending();
        }
    }

    /**
     * Sets the manager's current playlist to one carrying this station's name, source, modes and
     * owner but no tracks, then sends EXPAND with the ids of the four resource arrays, the
     * station's JSON file name and SAVE_AFTER_EXPANDING. The answer comes back as
     * PLAYLIST_EXPANDED or ERROR, and either ends the spinner started here.
     */
    private void expandPlaylist() {

        Intent managerIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1608663249_ac58150f56_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Shoutcastradio_1608663249_ac58150f56/radio_playlist_5";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Shoutcastradio_1608663249_ac58150f56_PlaylistManager.setCurrentPlaylist(builder.build());

        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1608663249_ac58150f56_track_files);
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1608663249_ac58150f56_track_titles);
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1608663249_ac58150f56_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1608663249_ac58150f56_track_types);
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608663249_ac58150f56_playlist.json");
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        startProgressAction();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use with this activity as
     * click and context-menu listener, and scrolls back to the saved position. With a bound
     * service it then carries out a pending autoplay or restart.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {

            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1608663249_ac58150f56));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {

            // A pending track starts only when the service is stopped, or paused on another
            // playlist, so current playback is not cut off; the request is cleared either way.
            // Example: AutoPlayTrack 1 while the service plays another station leaves that station
            // playing and drops the request.
            if (autoPlayTrack >= 0) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {

                if (!resumeFromStart) {

                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {

                    playTrack(0);
                }
            }

            resumeFromStart = false;
        }
    }

    /**
     * Checks, in this order, external storage, a playlist, an item at the position, a non-live
     * item and, for ringtones, a phone radio; each failure shows a toast and returns. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound kind. Example: a live
     * stream chosen as alarm gives the unable_to_set_live_stream text with the alarm sound name.
     */
    private void setMedia(int attachedListPosition, int ringtoneType) {

        if (!isExternalStorageMounted()) {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem audioItem = null;

        if (playlist.isValidIndex(attachedListPosition)) {

            audioItem = playlist.getItem(attachedListPosition);
        }

        if (audioItem == null) {

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
        }

        if (audioItem.type.isLiveStream()) {

            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }

        if (!isRingtoneSupported() && ringtoneType == RINGTONE_TYPE_RINGTONE) {

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * The screen's playlist becomes the manager's current playlist before the SAVE request names
     * the file.
     */
    private void savePlaylist() {

        Intent managerIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1608663249_ac58150f56_PlaylistManager.class);

        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608663249_ac58150f56_playlist.json");

        Shoutcastradio_1608663249_ac58150f56_PlaylistManager.setCurrentPlaylist(playlist);

        startService(managerIntent);
    }

    /**
     * maxAge, in milliseconds, is how old an accepted saved file may be; onCreate passes 0 after
     * restored state, while a fresh onCreate and onRestart pass one day.
     */
    private void startPlaylistLoad(long maxAge) {

        Intent managerIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1608663249_ac58150f56_PlaylistManager.class);

        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608663249_ac58150f56_playlist.json");
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(managerIntent);
    }

    /**
     * Hands sourcePlaylist to the service while keeping the service's place in it. If the service
     * holds a playlist that neither matches the screen's nor is the same as the source, nothing is
     * handed over. When it matches the screen's, only the playback state is copied; otherwise the
     * playing track is found in the source by the service's own index when that still points at
     * the current item, then by item, then by URI. Example: the service is on item X at index 4
     * and the reloaded list has X at 6, so the source's current index becomes 6.
     */
    private void applyPlaylist(Playlist sourcePlaylist) {

        if (audioService == null || sourcePlaylist == null) {

            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {

            Playlist.prepare();

            if (!servicePlaylist.matches(playlist)) {

                if (!servicePlaylist.isSamePlaylist(sourcePlaylist)) {

                    return;
                }

                // Find the currently playing track in the new playlist

                int playingIndex = servicePlaylist.getCurrentIndex();

                if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {

                        playingIndex = sourcePlaylist.indexOf(currentItem);

                        if (playingIndex == -1) {

                            playingIndex = sourcePlaylist.indexOfUri(currentItem.uri);
                        }

                    } else {

                        playingIndex = -1;
                    }
                }

                if (sourcePlaylist.isValidIndex(playingIndex)) {

                    sourcePlaylist.setCurrentIndex(playingIndex);
                }
            }

            sourcePlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(sourcePlaylist);

        audioService.playerType = 3;
    }

    /**
     * With no telephony service the device is treated as able to ring; PHONE_TYPE_NONE means no
     * phone radio, and then ringtones are refused.
     */
    private boolean isRingtoneSupported() {

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True for a non-null URI that differs from the last failed one, so a failing stream is tried
     * once before its info is shown without status.
     */
    private boolean isNewBadHtml(String html) {

        return (html != null) && !html.equals(lastBadHtml);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when visible, and removed
        // otherwise.
        if (shareVisible) {

            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {

                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {

                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {

            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (refreshNeeded) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActionPending) {

                startProgressAction();
            }

        } else {

            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // The reply to this item is the no_current_track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            case R.id.refresh:

                // The scroll position is saved first, because refreshPlaylistView restores it when
                // the expanded playlist arrives.
                saveListState();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1608663249_ac58150f56");

                handled = true;

                break;

            // The shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            // Without a playlist the repeat items do nothing here and pass on to the superclass.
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

            case R.id.repeat_mode_off:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;

            case R.id.share:

                // Share text: with a current service track, listening_to around the service's
                // now-playing text unless it is empty or no_track, then a space and the item's URI
                // when it can be shared; otherwise the text for the local current item; and if
                // still empty, listening_to with the station name.
                String nowPlaying = "";

                if (audioService != null && audioService.hasCurrentTrack()) {

                    String audioServiceTrack = audioService.getNowPlayingText();

                    if (audioServiceTrack != null && audioServiceTrack.length() > 0 && !audioServiceTrack.equals(getString(R.string.no_track))) {

                        nowPlaying = getString(R.string.listening_to, audioServiceTrack);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {

                        if (nowPlaying.length() > 0) {

                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {

                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);

                handled = true;

                break;

            // Stop goes to the service as a start intent; without a service the item still counts
            // as handled.
            case R.id.stop:

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;

                break;

            default:

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        // Entries are offered only for valid positions, and the position is the item id of every
        // entry.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item == null) {

                menu.setHeaderTitle(R.string.audio_context_menu_title);

            } else {

                menu.setHeaderTitle(item.title);
                // Track info is offered only when an item exists at the position.
                menu.add(MENU_CONTEXT_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }

            if (ringtoneEnabled && isRingtoneSupported()) {

                menu.add(MENU_CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {

                menu.add(MENU_CONTEXT_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {

                menu.add(MENU_CONTEXT_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {

                menu.add(MENU_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id is the list position from onCreateContextMenu; -1 goes to the superclass.
        final int position = menuItem.getItemId();

        if (position != -1) {

            switch (menuItem.getGroupId()) {

                case MENU_CONTEXT_GET_TRACK_INFO:

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(position);

                        if (item != null) {

                            trackInfoItem = item;
                            // Showing the spinner runs onPrepareDialog, which starts the lookup
                            // for trackInfoItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                case MENU_CONTEXT_SET_RINGTONE:

                    // Changing system sounds needs write-settings access first;
                    // requestWriteSettings parks the request and onActivityResult resumes it.
                    if (ringtoneEnabled) {

                        if (canWriteSettings()) {

                            requestRingtone(PERMISSION_REQUEST_SET_RINGTONE, position);

                        } else {

                            requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                    }

                    break;

                case MENU_CONTEXT_SET_NOTIFICATION_SOUND:

                    if (notificationEnabled) {

                        if (canWriteSettings()) {

                            requestRingtone(PERMISSION_REQUEST_SET_NOTIFICATION, position);

                        } else {

                            requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        }
                    }

                    break;

                case MENU_CONTEXT_SET_ALARM_SOUND:

                    if (alarmEnabled) {

                        if (canWriteSettings()) {

                            requestRingtone(PERMISSION_REQUEST_SET_ALARM, position);

                        } else {

                            requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, position);
                        }
                    }

                    break;

                case MENU_CONTEXT_SHARE:

                    if (shareEnabled) {

                        Intent intent = null;

                        if (playlist != null) {

                            AudioItem item = playlist.getItem(position);

                            if (item != null) {

                                String nowPlaying = getNowPlayingText(item);

                                // Falls back to the station name when the item gives no text.
                                if (nowPlaying.length() == 0) {

                                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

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

                case 11: // download the track, then play it

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(position);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                            // Two distinct request codes from RequestCodes.next keep these
                            // PendingIntents apart, since intents that differ only in extras count
                            // as the same PendingIntent and flag 0 would hand back an older one
                            // with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            // The play request the cache service fires when the download finishes:
                            // track index, player type, playlist id, manager prefix, title when
                            // present, and a nested PendingIntent that loads the station's
                            // playlist file.
                            Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {

                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1608663249_ac58150f56_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {

                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                            }

                            Intent loadIntent = Shoutcastradio_1608663249_ac58150f56_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1608663249_ac58150f56_playlist.json");

                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null) {

                                // A bound cache service gets the request directly; otherwise it
                                // goes through a DOWNLOAD start intent with the same URI and play
                                // request.
                                if (audioCacheService != null) {

                                    audioCacheService.download(item.uri, false, true, autoplayIntent);

                                } else {

                                    Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);

                                    startService(serviceIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608663249_ac58150f56");

                            } else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case 12: // download the track

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(position);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                            // Queues directly when bound, else sends a DOWNLOAD start intent
                            // without autoplay.
                            if (audioCacheService == null) {

                                Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);

                                startService(serviceIntent);

                            } else {

                                audioCacheService.queueDownload(item.uri);
                            }
                        }
                    }

                    break;

                case 13: // cancel the download

                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {

                        AudioItem item = playlist.getItem(position);

                        if (item != null) {

                            audioCacheService.cancelDownload(item.uri);
                        }
                    }

                    break;

                case 14:
                case 15: // play the track

                    playTrack(position);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608663249_ac58150f56");

                    break;

                case 16: // pause the current track

                    // Pause and stop act only on the list's current track while the service plays
                    // this playlist.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;

                case 17: // stop the current track

                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;

                case 18: // reset the cached copy, releasing the player first if it plays this track

                    if (audioService != null && playlist != null) {

                        boolean changed = false;

                        // When the track is the one playing, playback stops first; its cache
                        // progress goes back to 0 when a cache service is bound, and the list
                        // redraws.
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

                case 19: // delete the cached copy

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(position);

                        if (item != null) {

                            // Deletes through the bound service, or with a DELETE start intent
                            // when unbound.
                            if (audioCacheService == null) {

                                Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);

                                startService(serviceIntent);

                            } else {

                                audioCacheService.delete(item.uri);
                            }
                        }
                    }

                    break;

                default:

                    return super.onContextItemSelected(menuItem);
            }

        } else {

            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int actionBarColor, final int bodyTextColor) {

        // -1 means no swatch color; then only the text color is applied.
        if (actionBarColor != -1) {

            toolbarColor = actionBarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {

                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    /**
     * Picks the control color, bodyTextColor or, for -1, the toolbar theme's text color, and tints
     * the play, pause and stop icons and the title and time labels with it. SRC_IN keeps each
     * icon's shape and replaces its colors.
     */
    private void applyToolbarColor(final int bodyTextColor) {

        if (bodyTextColor == -1) {

            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {

                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }

        } else {

            themeColor = bodyTextColor;
        }

        accentColor = themeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {

            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {

            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {

            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {

            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {

            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {

            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    public void onClick(View view) {

        if (view == null) {

            return;
        }

        int id = view.getId();

        // With a service, play hands it the playlist and asks for the playlist's current index, 0
        // when there is no playlist.
        if (id == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608663249_ac58150f56");
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {

                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {

                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {

            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local index moves and the list redraws to show it.
            if (isPlayingCurrentPlaylist()) {

                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                return;
            }

            if (playlist == null) {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return;
            }

            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {

                adapter.notifyDataSetChanged();
            }

        } else if (id == R.id.next) {

            if (isPlayingCurrentPlaylist()) {

                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                return;
            }

            if (playlist == null) {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return;
            }

            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {

                adapter.notifyDataSetChanged();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode.
            if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF.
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

                default:

                    break;
            }
        }
    }

    /**
     * The keys written here are read back under the same strings in onCreate. The info dialog's
     * scroll offset is saved only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {

            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();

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

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onResume() {

        super.onResume();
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
     * Coming back to a stopped screen with an expandable playlist: EXPANDED status expands again,
     * SAVED reloads the file if at most a day old, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Shoutcastradio_1608663249_ac58150f56_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

                return;
            }

            if (status == PlaylistStatus.SAVED) {

                // A saved copy up to one day old is
                // accepted.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Saves the list position and playback index when the screen pauses.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Pairs with onStop: binds both services and registers the three local receivers, each only if
     * not already done, then looks up the seek bar and refreshes the controls.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBinding) {

            serviceBinding = true;

            // Binding uses a START action carrying the player type; BIND_AUTO_CREATE creates the
            // service if needed.
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {

            // bindService returns false when the bind fails, which leaves cacheBound false for the
            // next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608663249_ac58150f56.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {

                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (seekBar == null) {

            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is under way, cancels the cache
     * pass, unbinds both services, unregisters the receivers and stops the progress loop.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1608663249_ac58150f56_PlaylistManager.isSaving(this)) {

            savePlaylist();
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {

            unbindService(cacheServiceConnection);
            cacheBound = false;
            // Null, so later context-menu actions use start intents instead of the released
            // service.
            audioCacheService = null;
        }

        // Unbinds after a completed connection or while one is pending.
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

        if (currentTimeView != null) {

            currentTimeView.removeCallbacks(progressRunnable);
        }

        // onServiceConnected starts it again after the next bind if playback is still paused.
        stopBlinking();

        // The views are dropped so the next onStart and updatePlaybackUi look them up again.
        trackTitleView = null;

        seekBar = null;

        // Takes the spinner down and clears any pending request for it.
        stopProgressAction();
    }

    @Override
    public void onDestroy() {

        // Stops a running lookup and the blink timer and drops the service reference before the
        // superclass tears down.
        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        if (blinkTimer != null) {

            blinkTimer.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset; OK and cancel both clear
            // showingTrackInfo.
            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;
                    }
                }).create();

                break;

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops a running lookup and removes the dialog, so the
                // next showDialog builds and prepares a fresh one that starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            // Fills the dialog from the track-info fields; each section's heading, divider and
            // text are hidden when its value is empty and shown otherwise, and an empty title
            // shows track_has_no_title.
            case DIALOG_TRACK_INFO:

                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {

                        String title = trackInfoTitle;

                        if (title == null || title.length() <= 0) {

                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {

                        if (heading != null) {

                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {

                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {

                            textView.setVisibility(View.GONE);
                        }

                    } else {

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
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {

                        if (heading != null) {

                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {

                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {

                            textView.setVisibility(View.GONE);
                        }

                    } else {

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
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {

                        if (heading != null) {

                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {

                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {

                            textView.setVisibility(View.GONE);
                        }

                    } else {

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
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {

                        if (heading != null) {

                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {

                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {

                            textView.setVisibility(View.GONE);
                        }

                    } else {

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
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {

                        if (heading != null) {

                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {

                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {

                            textView.setVisibility(View.GONE);
                        }

                    } else {

                        if (heading != null) {

                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {

                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {

                            textView.setText(trackInfoDescription);

                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {

                                // Posted so the scroll runs after the view is laid out; the offset
                                // is restored only in this branch, when a description exists.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;

            // The lookup starts whenever this dialog is prepared, for the item in trackInfoItem.
            case DIALOG_GETTING_TRACK_INFO:

                final AudioItem item = trackInfoItem;

                if (item != null) {

                    // Live streams: a URI that has not failed before gets a status fetch; one that
                    // already failed goes straight to the dialog with empty stream info.
                    if (item.type.isLiveStream()) {

                        if (isNewBadHtml(item.uri)) {

                            trackInfoItem = item;

                            StreamInfoTask.DownloadListener callback = new TrackDownloadListener(this, item);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

                            trackInfoTask = streamInfoTask;

                            streamInfoTask.execute(new String[]{item.uri});

                            return;
                        }

                        loadTrackInfo(item, StreamInfo.empty());

                        return;
                    }

                    trackInfoItem = item;

                    TrackInfoCallback callback = new TrackInfoResultListener(this, item);

                    if (item.isAsset()) {

                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                        trackInfoTask = assetInfoTask;

                        try {

                            String assetPath = item.uri;
                            // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses the URI alone.
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;

                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                            return;

                        } catch (IOException ex) {

                            // An unreadable asset still opens the dialog, with only the item's own
                            // title and description.
                            ex.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {

                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }

                            return;
                        }
                    }

                    // Any other item has its tags read from its URI by RemoteTrackInfoTask.
                    RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);

                    trackInfoTask = remoteTrackInfoTask;

                    remoteTrackInfoTask.execute(new String[]{item.uri});

                    return;
                }

                // No item to look up: the spinner is removed in a posted step, after this
                // preparation returns.
                if (handler != null) {

                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

                break;

            default:

                break;
        }
    }

    /**
     * Fills the info fields for a live stream. Example: item title "Station" and song title "Tune"
     * give "Station", a blank line, then "Tune"; the stream block lists online or offline status,
     * current and unique listeners, peak, maximum and bitrate, one per line. A null info or
     * StreamInfo.empty(), compared by identity, leaves only the title and description.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {

        String shoutcastInfo;

        if (streamInfo != null && streamInfo != StreamInfo.empty()) {

            final String nl = System.getProperty("line.separator");

            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                    item.title + nl + nl + streamInfo.getSongTitle() :
                    item.title;

            shoutcastInfo =
                    getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + nl +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + nl +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + nl +
                    getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));

        } else {

            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Clears the running lookup at once, then posts the dialog swap to the main handler, so task
     * callbacks can call it; the info view starts scrolled to the top.
     */
    void loadTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyTrackInfo(item, streamInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {

        if (message == null || message.length() <= 0) {

            return;
        }

        if (toast == null) {

            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {

            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Reads listIndex from this activity's own preferences, 0 when absent.
     */
    private void restoreListIndex() {

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {

            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {

        if (layoutManager != null) {

            // -1 means no row is fully visible and is stored as 0. The playlist's playback state
            // and current index are stored beside it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {

                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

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
     * Acts only while the service plays this playlist. The title is set from the service only when
     * the title view is not cached, the time shows the position or 0:00, and the progress loop
     * restarts while playing; removing pending callbacks first keeps a single loop running.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlayingCurrentPlaylist()) {

            if (audioService.hasCurrentTrack()) {

                if (trackTitleView == null) {

                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();

                setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {

                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }

            } else {

                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean isPlaying) {

        // Pause shows only while this playlist is playing; play shows in every other case.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (showPause) {

                playButton.setVisibility(View.GONE);

            } else {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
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

            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {

            currentTimeView.setText(text);
        }
    }

    private void stopBlinking() {

        // Needs the time view, and ends with the label visible so a stop mid-blink does not leave
        // it hidden.
        if (blinkTimer != null && currentTimeView != null) {

            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {

        if (blinkTimer != null) {

            blinkTimer.start();
        }
    }

    private void resetProgress() {

        if (seekBar == null) {

            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {

            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private static boolean isProgressEnabled() {

        return true;
    }

    private boolean isPlayingCurrentPlaylist() {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A cache entry counts only if a file exists at the cache service's path for the name; a null
     * service or an empty name gives false.
     */
    private boolean isCachedFile(AudioCacheService cacheService, String cacheUri) {

        return cacheService != null && cacheUri != null && cacheUri.length() > 0
                && new File(cacheService.getCachePath(cacheUri)).exists();
    }

    private static boolean isRestartPending() {

        return false;
    }

    private static boolean isPlaybackReady() {

        return true;
    }

    private static boolean getPlayOnReady() {

        return false;
    }

    /**
     * Expands the refresh item's action view as a busy indicator or, before the menu exists, marks
     * the request pending for onCreateOptionsMenu.
     */
    private void startProgressAction() {

        boolean pending;

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            pending = false;

        } else {

            // The menu isn't ready yet; start the progress action once it is
            pending = true;
        }

        progressActionPending = pending;
    }

    private void stopProgressAction() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActionPending = false;
    }

    private String getRingtoneTypeName(int ringtoneType) {

        int nameId;

        switch (ringtoneType) {

            case RINGTONE_TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * A named preferences file, unlike getPreferences used for the list position, whose file is
     * tied to this activity class.
     */
    private SharedPreferences getAudioPreferences() {

        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URI for
     * web items, and wraps a non-empty result in listening_to. For example, title "Song", artist
     * "Band", year "1999" and no album give "Song (Band, 1999)". An item without a title uses its
     * URI.
     */
    private String getNowPlayingText(AudioItem audioItem) {

        String nowPlaying = "";

        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {

            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            nowPlaying = audioItem.title;

            if (hasArtist || hasAlbum || hasYear) {

                nowPlaying += " (";

                if (hasArtist) {

                    nowPlaying += artist;

                    if (hasAlbum) {

                        nowPlaying += ", ";
                        nowPlaying += album;
                    }

                    if (hasYear) {

                        nowPlaying += ", ";
                        nowPlaying += year;
                    }

                } else if (hasAlbum) {

                    // Album only gives "Song (Album)" or "Song (Album, 1999)"; year only gives
                    // "Song (1999)".
                    nowPlaying += album;

                    if (hasYear) {

                        nowPlaying += ", ";
                        nowPlaying += year;
                    }

                } else {

                    if (hasYear) {

                        nowPlaying += year;
                    }
                }

                nowPlaying += ")";
            }

            if (audioItem.hasShareableUri()) {

                if (nowPlaying.length() > 0) {

                    nowPlaying += " ";
                }

                nowPlaying += audioItem.uri;
            }

        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {

            nowPlaying = audioItem.uri;
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private boolean canWriteSettings() {

        // Write-settings access is a runtime question only from API 23 (M); earlier versions allow
        // it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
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
    protected boolean isParentReachable() {

        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Resumes a ringtone request once storage write access is held. Missing access leads to a
     * rationale dialog or a direct system prompt, and the answer comes back through
     * onRequestPermissionsResult with ringtoneCode as the request code. With access, setMedia runs
     * at once for the matching sound kind and the parked request is cleared.
     */
    private void requestRingtone(int ringtoneCode, int trackIndex) {

        this.permissionRequestCode = ringtoneCode;
        this.pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okTapped = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                // Reads permissionRequestCode at tap time, which still holds
                                // ringtoneCode unless the flow was reset.
                                ActivityCompat.requestPermissions(Shoutcastradio_1608663249_ac58150f56.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelTapped = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(message, okTapped, cancelTapped);

                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneCode);

            return;
        }

        switch (ringtoneCode) {

            case PERMISSION_REQUEST_SET_RINGTONE:

                setMedia(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:

                setMedia(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_SET_ALARM:

                setMedia(trackIndex, RINGTONE_TYPE_ALARM);
                break;

            default:

                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Parks the request and asks the user to open the system write-settings screen for this
     * package; onActivityResult picks it up from there.
     */
    private void requestWriteSettings(int ringtoneCode, int trackIndex) {

        this.permissionRequestCode = ringtoneCode;
        this.pendingRingtoneType = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okTapped = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));

                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:

                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;

                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelTapped = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(message, okTapped, cancelTapped);
    }

    /**
     * The same listener serves OK and Cancel, and its which argument tells them apart; back or a
     * tap outside calls cancelTapped instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okTapped, DialogInterface.OnCancelListener cancelTapped) {

        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, okTapped).setNegativeButton(android.R.string.cancel, okTapped).setOnCancelListener(cancelTapped).create().show();
    }

    /**
     * Only a granted first result sets the sound, using the parked list position; both parked
     * values are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case PERMISSION_REQUEST_SET_RINGTONE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setMedia(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
                }

                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setMedia(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
                }

                break;

            case PERMISSION_REQUEST_SET_ALARM:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setMedia(pendingRingtoneType, RINGTONE_TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Back from the write-settings screen: with access now granted, the parked request goes
        // through requestRingtone, which may still ask for storage access; otherwise it is
        // dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {

            if (canWriteSettings()) {

                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {

                    requestRingtone(permissionRequestCode, pendingRingtoneType);
                }

            } else {

                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Builds "radio_event".
     */
    private static String getAnalyticsEvent() {

        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The lookup is over (TrackInfoResultListener, ShowTrackInfoRunnable): no task runs any more.
     */
    void unregisterTrackInfoUpdater() {
        trackInfoTask = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void setTrackInfoMessage() {
        trackInfoScrollY = 0;
    }

    /**
     * No item waits for its info any more.
     */
    void registerTrackPositionUpdater() {
        trackInfoItem = null;
    }

    /**
     * Hands a stream's status to the track info dialog (nested because its top-level name is
     * another station's). A status page that could not be read (-1) or was not in the expected
     * form (-3) is not asked for again.
     */
    static final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
        final Shoutcastradio_1608663249_ac58150f56 activity;
        final AudioItem item;

        TrackDownloadListener(Shoutcastradio_1608663249_ac58150f56 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Stream status arrived: show the dialog with it.
         */
        @Override
        public final void onStreamInfo(StreamInfo info) {
            activity.loadTrackInfo(item, info);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Only error codes -3 and -1 keep the stream URL (passed as html) on the activity;
            // onStreamInfo then gets StreamInfo.empty() and shows the dialog without stream details.
            if (errorCode == -3 || errorCode == -1) {
                activity.lastBadHtml = html;
            }
        }
    }

    /**
     * Shows a file's tags in the track info dialog (nested because its top-level name is another
     * station's).
     * Runs when track info arrives: removes dialog 3, fills the activity's track-info fields and
     * shows dialog 2.
     */
    static final class TrackInfoResultListener implements TrackInfoCallback {
        final Shoutcastradio_1608663249_ac58150f56 activity;
        final AudioItem item;

        TrackInfoResultListener(Shoutcastradio_1608663249_ac58150f56 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.unregisterTrackInfoUpdater();
            activity.trackInfoTitle = item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.setTrackInfoMessage();
            activity.showingTrackInfo = true;
            // Clears trackInfoItem, so onSaveInstanceState no longer saves a pending lookup.
            activity.registerTrackPositionUpdater();
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Opens the track info dialog with the item's own title and description only, when its file
     * could not be read (nested because its top-level name is another station's).
     * Shows dialog 2 the same way as TrackInfoResultListener, but with only the item's title and
     * description. All other fields are blanked.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Shoutcastradio_1608663249_ac58150f56 activity;
        final AudioItem item;

        ShowTrackInfoRunnable(Shoutcastradio_1608663249_ac58150f56 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.unregisterTrackInfoUpdater();
            activity.registerTrackPositionUpdater();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.setTrackInfoMessage();
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
