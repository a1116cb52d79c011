/*
 * Shows a radio station playlist in a scrolling list with play, pause and stop controls, and
 * drives a bound AudioService by sending it start-service intents. onCreate builds the playlist
 * straight from string-array resources, or, when the list is expandable, asks
 * Radio263538_PlaylistManager to load or expand a saved JSON copy; that result comes back as a
 * local broadcast handled by PlaylistManagerReceiver. onStart binds the audio and cache services
 * and registers three receivers, and onStop undoes each of these and saves an expandable playlist,
 * so the two calls must stay paired. Once the service is bound, the activity adopts the service's
 * playlist object when both name the same playlist, and otherwise hands its own list over.
 * Long-press menus open a track info dialog fed by background tasks, set a track as ringtone,
 * notification or alarm after permission checks, share text, or manage downloads, and
 * CacheSyncTask brings the cache service's item states in line with the files on disk.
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
import android.content.res.AssetManager;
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
import java.util.Map;

/**
 * Serves as the click listener for the control buttons, the row-tap listener and the per-row
 * context-menu builder for its own PlaylistAdapter. Most methods read the shared playlist and
 * audioService fields and check each for null, because the service arrives asynchronously after
 * onStart and the playlist may arrive later through a broadcast.
 */
public class Radio263538 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Passed to StationNames.getName to build share text when no track text can be built. It
     * starts at -1.
     */
    int stationIndex = -1;
    /**
     * Static, so one ParentChecker is shared by every instance of this screen. isParentReachable
     * queries it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();
    private static boolean isFirstLaunch = true;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set in onServiceConnected and cleared in onStop or onServiceDisconnected. onStart binds only
     * when both this flag and serviceBinding are false, so a bind already in flight is not
     * repeated.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService is called and cleared only in onStop. onServiceConnected leaves
     * it set, and onStop unbinds when either flag is true, which covers a stop that happens before
     * the connection arrives.
     */
    private boolean serviceBinding = false;
    /**
     * Holds the boolean returned by bindService, so it turns true as soon as the bind request is
     * accepted, before cacheService is set. onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true while the framework collects the non-configuration instance, and set back to false
     * in onPause.
     */
    private boolean retainingInstance;
    /**
     * Non-null only while the options menu kept its refresh entry. startRefreshAnimation and
     * stopRefreshAnimation expand and collapse this item's action view.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Records a refresh animation that was requested before the options menu existed.
     * onCreateOptionsMenu starts the animation when this flag is set, and the flag is saved across
     * configuration changes.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh entry. It is true whenever
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the resource track list must go through the
     * playlist manager. Only then are load, save and expand requests sent.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are available.
     * refreshPlaylistAdapter and onServiceConnected consume it and reset it to false.
     */
    private boolean pendingAutoPlay;
    private Playlist playlist;

    /**
     * The four flags below decide which entries onCreateContextMenu adds. onContextItemSelected
     * checks them again before acting, so turning one off disables both the entry and its handler.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * While a ringtone, notification or alarm request is in progress, pendingRequestCode holds 1,
     * 2 or 3 to pick the sound type, and pendingRequestType holds the playlist position. A value
     * of -1 in either field means nothing is pending. Both must survive the trip to the system
     * write-settings screen and back.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private int toolbarColor;

    /**
     * The 0xDF alpha byte makes the default control tint slightly translucent white.
     * applyThemeColors replaces it when a toolbar theme or header color is available.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlAccentColor = 0xDFFFFFFF;

    /**
     * True while the track info dialog (id 2) is meant to be on screen. It is saved in the bundle
     * so a recreated activity refills the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched for the progress dialog (id 3). It is null when no
     * fetch is pending, and it is saved in the bundle so a fetch can restart after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's uri by isNewHtml. When the two are equal, the stream lookup is
     * skipped and empty stream info is shown at once. Declared volatile because the field may be
     * read from threads other than the main one.
     */
    volatile String lastBadHtml;
    private TrackInfoHolder activeHelper;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra. -1 means there is nothing
     * to auto-play, and the field is reset to -1 once playTrack has been called for it.
     */
    private int autoPlayTrack = -1;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. The track info callbacks rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private String statusText;
    private TextView trackTitleView;
    /**
     * Display rotation captured in onCreate. It stays -1 if no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Lower-cases the fixed name and appends a suffix, so "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263538_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Delegates to the shared static ParentChecker, passing this activity and the fixed key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A bgColor of -1 means no swatch color, and the controls bar keeps its current background.
     * headerColor is passed on unchanged, and applyThemeColors treats -1 as a request to take the
     * text color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int headerColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(headerColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Wires the controls, restores the dialog and refresh state from the bundle, and then obtains
     * a playlist in one of three ways: a manager load already running, a manager load started
     * here, or a list built synchronously from resources. The service is not bound yet, so any
     * auto-play waits for onServiceConnected or refreshPlaylistAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio263538_activity_title);

        // The stub is replaced by radio_controls. setInflatedId(View.NO_ID) leaves
        // the inflated root with the id from its own layout. The stub removes itself on inflation,
        // so this runs once per view hierarchy.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View expanded = viewStub.inflate();
            if (expanded == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is still null, and each one found gets
        // this activity as its click listener. A button missing from the inflated layout is simply
        // skipped.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        SeekBar seekBarView = findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(this.seekListener);
        }

        // The layout must contain R.id.recycler, because the result is used without a null check.
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the view itself.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Becomes true when the bundle holds an item whose info was still being fetched. It then
        // forces a playlist reload with a zero max age, as below.
        boolean hasTrackInfo = false;
        // The keys read here must match the ones written in onSaveInstanceState. The scroll offset
        // defaults to 0 when the dialog was not showing at save time.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hasTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes statusText again and pushes the text into the title view, so
            // the restored text reappears before the service reconnects.
            if (statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The extra is read only on a fresh launch. After a configuration change the bundle is
        // non-null, so a rotation does not trigger the auto-play a second time.
        Intent which = getIntent();
        if (which != null && savedInstanceState == null) {
            this.autoPlayTrack = which.getIntExtra("AutoPlayTrack", -1);
            which.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // When the manager is not busy, an expandable list is requested from it, and a plain list
        // is built synchronously from the four parallel string arrays.
        if (!Radio263538_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio263538_track_types, R.array.Radio263538_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // 24*60*60000 = 86,400,000 ms, which is one day. While the track info dialog is
                // showing or a fetch was pending, 0 is passed instead.
                long maxNewerTime = 24*60*60000L;
                if ((this.showingTrackInfo) || (hasTrackInfo)) {
                    maxNewerTime = 0;
                }
                this.loadPlaylistIfStale(maxNewerTime);
            } else {
                // For a fresh instance, playlist and audioService are both still null at this
                // point, so getShuffleMode returns the saved PLAYLIST_MODE preference or else
                // SEQUENTIAL. Repeat mode starts at OFF here.
                Playlist.PlaylistBuilder bParser = new Playlist.PlaylistBuilder(this);
                bParser.name = "Radio263538/radio_playlist_94";
                Playlist.PlaylistBuilder withTracks = bParser.addTracks(this, R.array.Radio263538_track_files, R.array.Radio263538_track_titles, R.array.Radio263538_track_descriptions, R.array.Radio263538_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading, so the playlist will arrive through the
            // PLAYLIST_LOADED broadcast. A restored instance keeps the flags it read from the
            // bundle, and only a fresh one recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio263538_track_types, R.array.Radio263538_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // The options menu does not exist yet, so startRefreshAnimation only sets
            // startProgressWhenReady, and onCreateOptionsMenu starts the animation later.
            if (Radio263538_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        @SuppressWarnings("deprecation")
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the control tint from the toolbar theme. A
        // later swatch callback may override it.
        applyThemeColors(-1);
    }

    /**
     * Cancels a running track info task with interruption and drops the pending item, so no
     * callback reopens a dialog on a destroyed activity. The service itself was already unbound in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The seek bar is looked up again here because onStop sets the field to null. The player type
     * is read from preferences on each start.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.streamKind = PodcastPreferences.getPlayerType(this);
        this.seekBar = findViewById(R.id.seekbar);

        // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if ((!this.serviceBound) && (!this.serviceBinding)) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, keeping registration paired with start and stop.
        // LocalBroadcastManager delivers only broadcasts sent inside this app through the same
        // manager.
        if (this.audioReceiver == null) {
            IntentFilter replyFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            replyFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            replyFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            replyFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            replyFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            replyFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, replyFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter replyFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            replyFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            replyFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, replyFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter replyFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            replyFilter.addAction("com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            replyFilter.addAction("com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            replyFilter.addAction("com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            replyFilter.addAction("com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.ERROR");
            replyFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, replyFilter);
            }
        }

        // On a first start audioService is still null and this call does nothing. The UI is
        // refreshed again in onServiceConnected once the service is bound.
        this.updateNowPlayingUi();
    }

    /**
     * Runs the reverse of onStart. It saves an expandable playlist unless the manager is already
     * saving, cancels the cache sync, unbinds both services, unregisters the receivers and stops
     * the blinking and per-second updates.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Radio263538_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        // The sync task reads this activity's fields on a background thread. It is cancelled
        // before cacheService is set to null below.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // onServiceConnected starts the blinker again after the next bind if playback is still
        // paused.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
            // Forces the time label visible, because the blinker may have stopped it in the
            // invisible phase.
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Setting these to null makes setTrackTitle and onStart look the views up again after the
        // next start.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * Only an expandable playlist needs a refresh. If the manager's status is EXPANDED, the
     * playlist is expanded again. If it is SAVED, the saved file is reloaded when it is older than
     * one day. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio263538_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long oneDayInMillisecs = 24*60*60000L;
                this.loadPlaylistIfStale(oneDayInMillisecs);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position so that refreshPlaylistAdapter can restore it after a reload.
        this.saveListPosition();

        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        Object retain = super.onRetainCustomNonConfigurationInstance();
        return retain;
    }

    /**
     * Writes the same keys that onCreate reads. The scroll offset is stored only while dialog 2 is
     * showing and its view exists, and otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reloads the content ad into the same container that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * The share entry is pinned to the app bar with its icon when shareActionVisible is true, and
     * removed otherwise. The refresh entry is kept only when needRefreshAction is true, and
     * keeping it captures refreshMenuItem so that a deferred animation can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareActionVisible) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Repeat modes are applied only when a playlist exists, and such a choice marks the item
     * handled. A shuffle choice applies its mode but leaves done false, so for example
     * shuffle_mode_on runs setShuffleMode(SHUFFLE, null) and then also returns
     * super.onOptionsItemSelected(item).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean done = false;

        switch (item.getItemId()) {
            // The position is saved first, so that the list can return to it when the expanded
            // playlist arrives and refreshPlaylistAdapter restores the scroll.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();

                Radio263538.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio263538");
                done = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            // Sends the service's stop action to the service's own class by calling startService.
            // Nothing happens while the service is unbound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopWatchingIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopWatchingIntent);
                }
                done = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    done = true;
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            // Share text is built in one of three ways. If the service has a current track, it
            // uses the now-playing text wrapped in listening_to, followed by a space and the uri
            // for a remote item. Otherwise it uses the selected playlist item through
            // buildNowPlayingText. As a last resort it uses the station name. A now-playing text
            // equal to no_track is ignored, so a remote item may then share its uri alone.
            case R.id.share:
                String statusText = "";

                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if ((currentTrack != null) && (currentTrack.length() > 0) && (!currentTrack.equals(getString(R.string.no_track)))) {
                        statusText = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (statusText.length() > 0) {
                                statusText += " ";
                            }
                            statusText += currentItem.uri;
                        }
                    }
                } else if (this.playlist != null) {
                    if (this.playlist.getCurrentIndex() != -1) {
                        AudioItem selectedItem = this.playlist.getCurrentItem();
                        statusText = this.buildNowPlayingText(selectedItem);
                    }
                }

                if (statusText.length() == 0) {
                    statusText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);
                done = true;
                break;
        }

        // The playlist check made in the switch means this runs only when a playlist exists. A
        // null announcement means no toast is shown.
        if (repeatMode != null) {
            this.setRepeatMode(repeatMode, null);

            done = true;
        }

        if (shuffleMode != null) {
            this.setShuffleMode(shuffleMode, null);
        }

        return (done ? done : super.onOptionsItemSelected(item));
    }

    /**
     * Managed dialogs are built once per id and then reused until removeDialog drops them. Dialog
     * 2 shows track details and clears showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog; cancelling it stops the fetch and removes the dialog, so the
     * next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;

        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so that onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                this.trackInfoView = li.inflate(R.layout.audio_track_info, null);

                d = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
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
                })
                .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                d = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cleanup runs only while a task exists. If the fetch has already
                        // finished, showTrackInfo has cleared the task and removes dialog 3
                        // itself.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * The framework calls this before every showDialog, which keeps dialog 2 in step with the
     * current trackInfo strings and makes dialog 3 start a fresh lookup each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        switch (id) {
            case 2:
                // Each of the five sections (title, artist, album, year, stream details,
                // description) is shown only when its string is non-empty. The section's heading,
                // divider and text are then made visible together, and otherwise all three are set
                // to GONE. The title alone falls back to track_has_no_title instead of hiding.
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    TextView title = this.trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                            title.setText(this.trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(this.trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                    TextView album = this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(this.trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                    TextView year = this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(this.trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(this.trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                    TextView description = this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(this.trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after layout, when the
                            // description's height is known. It is restored only when a
                            // description is shown.
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // This runs each time dialog 3 is shown. With no pendingItem there is nothing to
                // fetch, so the dialog is removed with a toast, and the removal is posted so it
                // runs after showDialog returns.
                if (this.pendingItem != null) {
                    // A live stream is queried through StreamInfoTask unless its uri equals
                    // lastBadHtml. In that case empty stream info is shown straight away, so the
                    // dialog lists just the item's own title and description.
                    final AudioItem audioItem = this.pendingItem;
                    if (audioItem.type.isLiveStream()) {
                        if (this.isNewHtml(audioItem.uri)) {
                            this.pendingItem = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new Radio263538TrackListener(this, audioItem));
                            this.trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            this.showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        this.pendingItem = audioItem;
                        TrackInfoCallback callback = new Radio263538TrackInfoCallback(this, audioItem);

                        // Asset names are relative to the assets root, prefixed by the playlist
                        // folder when one is set. For example, folder "music" and uri "a.mp3" open
                        // "music/a.mp3". An IOException clears the lookup and shows the item's own
                        // title and description.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.trackInfoTask = task;
                            try {
                                AssetManager assets = this.getAssets();
                                String assetName = audioItem.uri;
                                String assetPath = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if ((assetPath != null) && (!"".equals(assetPath))) {
                                    assetName = assetPath + "/" + assetName;
                                }
                                AssetFileDescriptor fd = assets.openFd(assetName);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Radio263538ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // A track that is neither a live stream nor an asset is looked up by
                            // its uri, which RemoteTrackInfoTask receives as its argument.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    if (this.handler != null) {
                        this.handler.post(new Radio263538TrackInfoFailedRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Returns true only for a non-null string that differs from lastBadHtml. For example, with
     * lastBadHtml null, any non-null uri returns true, and a null uri returns false.
     */
    private boolean isNewHtml(String html) {
        boolean isNewHtml = false;

        if (html != null) {
            String currentBad7Html = this.lastBadHtml;
            if (!html.equals(currentBad7Html)) {
                isNewHtml = true;
            }
        }
        return isNewHtml;
    }

    /**
     * Handles every control by view id and ignores a null view. Play, pause and stop require a
     * bound service. Previous and next go to the service only when it holds this playlist, and
     * otherwise move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent startIntent = null;

            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service receives this activity's playlist before the play intent is
                    // sent. The index sent is the playlist's current index, which can be -1 when
                    // nothing is selected, or 0 when there is no playlist.
                    this.audioService.setPlaylist(playlist);
                    this.audioService.playerType = 3;
                    Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    play.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(play);

                    Radio263538.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio263538");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    startIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(startIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter a = this.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    startIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(startIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter a = this.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL. A toast announces the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing
                // playlist or a null mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * If the menu item exists, its action view is expanded now and the flag is cleared. Otherwise
     * the flag is set. For example, a call from onCreate finds refreshMenuItem null, sets
     * startProgressWhenReady, and onCreateOptionsMenu later calls this again with the item
     * present.
     */
    private void startRefreshAnimation() {
        boolean defer = true;
        if (this.refreshMenuItem != null) {
            defer = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = defer;
    }

    /**
     * Collapses the refresh action view if the menu item exists, and clears the deferred flag in
     * every case, so an animation that never started will not begin later.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The builder adds no tracks. It supplies only the name, source, modes and owner, and goes
     * into the manager's shared slot through setCurrentPlaylist. The track arrays travel in the
     * intent as resource ids, together with the file name and a flag asking for a save after
     * expanding. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio263538_PlaylistManager.class);

        Playlist.PlaylistBuilder bParser = new Playlist.PlaylistBuilder(this);
        bParser.name = "Radio263538/radio_playlist_94";
        bParser.source = Playlist.PlaylistSource.AUTOMATIC;
        bParser.shuffleMode = this.getShuffleMode();
        bParser.repeatMode = Playlist.RepeatMode.OFF;
        bParser.ownerClassName = this.getClass().getName();
        Radio263538_PlaylistManager.setCurrentPlaylist(bParser.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263538_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263538_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263538_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263538_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263538_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON file, passing the allowed age in milliseconds. The
     * reply comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * call expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxNewerTime) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.action.LOAD", null, this, Radio263538_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263538_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxNewerTime);
        startService(intent);
    }

    /**
     * The playlist travels through the static setCurrentPlaylist slot rather than the intent
     * extras, so it is set before startService is called.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.action.SAVE", null, this, Radio263538_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263538_playlist.json");
        Radio263538_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. It then tries auto-play: a requested index, or track 0 when
     * pendingAutoPlay is set, plays only when the service is stopped, or paused on a different
     * playlist.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter.ItemClickListener itemClickListener = this;
                PlaylistAdapter.ContextMenuListener contextMenuListener = this;
                PlaylistAdapter adapter = new PlaylistAdapter(this, itemClickListener, contextMenuListener, this.playlist, R.layout.audio_list_row_radio263538);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            this.restoreListPosition();

            if ((this.playlist != null) && (this.audioService != null)) {
                // Example: if the service is playing another list, it is neither stopped nor
                // paused, so nothing plays, but autoPlayTrack is still reset to -1. While
                // audioService is null, this whole block is skipped and autoPlayTrack is kept for
                // onServiceConnected.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.pendingAutoPlay) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
                        this.playTrack(0);
                    }
                } else {
                    // With no auto-play request there is nothing to reset, so the method returns
                    // before pendingAutoPlay is cleared.
                    return;
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * One private preferences file, under a fixed name, holds the shuffle and repeat preferences
     * written by setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Checks four sources in order: the saved PLAYLIST_MODE name, this activity's playlist, the
     * service's mode, then SEQUENTIAL. A saved name that matches no ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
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
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Uses getPreferences, the file private to this activity, which is the same one
     * saveListPosition writes. A missing index scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Besides the scroll index, it also stores the playlist's playback state name and current
     * index when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible (an empty list, or a row taller than
            // the view), is stored as 0. commit writes synchronously.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The result says only that the service holds the same playlist as this activity, as judged by
     * isSamePlaylist. It does not check whether audio is actually playing, so it can be true while
     * the service is paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;

        if ((this.audioService != null) && (this.playlist != null)) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (this.playlist.isSamePlaylist(currentPlaylist)) {
                playing = true;
            }
        }

        return playing;
    }

    /**
     * Called from stream-info callbacks. The lookup fields are cleared at once, and the dialog
     * work is posted to the main handler.
     */
    // The steps of showing track info that Radio263538TrackInfoCallback and
    // Radio263538ShowTrackInfoRunnable call.
    void resetTrackInfo() {
        this.trackInfoTask = null;
    }

    /**
     * Drops the item whose lookup has finished or been abandoned, so the next showing of dialog 3
     * does not refetch it.
     */
    void dismissTrackInfo() {
        this.pendingItem = null;
    }

    /**
     * Makes the next showing of dialog 2 open at the top instead of the saved offset.
     */
    void refreshTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Clears the task and the pending item at once. On the UI thread it then removes the progress
     * dialog, fills the trackInfo fields and shows dialog 2. Album, artist and year are set to
     * empty strings, so onPrepareDialog hides those sections for every item shown through this
     * path.
     */
    void showTrackInfo(final AudioItem withItem, final StreamInfo withInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // The empty sentinel is compared by identity. When a song title exists, for
                    // example item title "Station" and song "Tune", trackInfoTitle becomes
                    // "Station", two line separators, then "Tune". The stream details are five
                    // lines built from status, listener counts and bitrate, where a status of 0
                    // counts as offline.
                    if ((withInfo != null) && (withInfo != StreamInfo.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (withInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = (withItem.title) + separator + separator + withInfo.getSongTitle();
                        } else {
                            trackInfoTitle = withItem.title;
                        }

                        shoutcastInfo = getString(withInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, withInfo.currentListeners, withInfo.uniqueListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, withInfo.peakListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, withInfo.maxListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, withInfo.bitrate);
                    } else {
                        trackInfoTitle = withItem.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = withItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(withItem.uri);
                }
            });
        }
    }

    /**
     * Pause is shown only when the caller asks for it and the service holds this playlist. Play
     * and pause always get opposite visibility.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean showingPause = false;
        if ((showPause) && (this.isPlayingPlaylist())) {
            showingPause = true;
        }

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showingPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showingPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is copied from the service
     * only when trackTitleView is null, which happens after onStop or playTrack. A position of -1
     * is shown as "0:00".
     */
    private void updateNowPlayingUi() {
        if ((this.audioService != null) && (this.isPlayingPlaylist())) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                String currentPos = "0:00";
                int position = this.audioService.getPosition();
                if (position != -1) {
                    currentPos = TimeFormatter.format(position);
                }
                this.setCurrentTimeText(currentPos);
                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        // Removing a pending updater before posting keeps a single chain of
                        // per-second updates running. setCurrentTimeText above has just looked up
                        // timeCurrentView, so the view is normally present here.
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Applies the mode to the service and to this activity's playlist, then stores its name under
     * REPEAT_MODE. commit writes synchronously, so PlaylistManagerReceiver reads the new value
     * when a list later arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((announcement != null) && (announcement.length() > 0)) {
            this.showToast(announcement);
        }
    }

    /**
     * Both this activity's playlist and the service's playlist are updated. After
     * onServiceConnected has adopted the service's copy these may be the same object. The mode
     * name is stored under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announcement) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((announcement != null) && (announcement.length() > 0)) {
            this.showToast(announcement);
        }
    }

    /**
     * One Toast instance is reused, so repeated indicator taps replace its text instead of
     * queueing a new toast each time.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Selects the index in the playlist, then takes the item from the adapter at the same index.
     * Nothing is sent unless both the item and the service exist. When the service is unbound, the
     * play intent is also used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                play.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                this.startService(play);

                // Setting trackTitleView to null makes updateNowPlayingUi take the title from the
                // service for the new track.
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(play, this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateNowPlayingUi();
                }
            }
        }
    }

    // Matches the service's playlist to a freshly loaded one, keeping the service's current track
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Callers in PlaylistManagerReceiver assign the new list to playlist first, so the matches
        // test compares the service's list with the new one. A service list that matches, or that
        // is null, is replaced without recovering the index. A different playlist altogether
        // returns early and is left alone.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = this.audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.matches(this.playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri. Example: the service's index is -1,
                    // and the playing item is found at 5 in the new list, so the new list is set
                    // to 5. If neither search finds it, the result is -1 and is applied only if
                    // isValidIndex accepts it.
                    int currentTrack = activePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(activePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentTrack = newPlaylist.indexOf(nowPlayingItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's playback state before the hand-over, so rows
                // that depend on playbackState stay correct.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Fires after bindService in onStart or playTrack. It takes the service from the binder's
     * serviceRef, refreshes the UI, then reconciles the two playlists and performs any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            if ((audioService != null) && (isPlayingPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service already holds a non-empty copy of the same playlist, this activity
            // and the adapter switch to that object, so index and mode changes made by either side
            // are seen by both. If the service's list is null or empty, this activity's list is
            // given to the service. A non-empty list of another playlist is left in place.
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Restore the player with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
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
            // Only the bound flag is cleared. The audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Seeking reaches the service only while it holds this playlist. Otherwise null is
        // returned, so the bar cannot move another playlist's playback.
        @Override
        AudioService getAudioService() {
            return isPlayingPlaylist() ? audioService : null;
        }
    };

    /**
     * Once connected, the cache service switches to the shared cache file, merges this screen's
     * own cache file into it, and starts a CacheSyncTask. The task reads this activity's fields
     * from a background thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Radio263538_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio263538.this;
            cacheTask.execute();
        }

        // Clears the bound flag and activeHelper. cacheService itself is set to null only in
        // onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            activeHelper = null;
        }
    };

    /**
     * Back from the system write-settings screen: if the permission is now held and a request is
     * pending, the storage step continues with the saved code and position. Otherwise the pending
     * pair is discarded. super receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (this.canWriteSettings()) {
                    if ((this.pendingRequestCode != -1) && (this.pendingRequestType != -1)) {
                        this.requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingRequestType);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative positions are ignored. Any other row tap plays that row through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);

            Radio263538.getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio263538");
        }
    }

    /**
     * A headerTint of -1 is replaced by the toolbar theme's text color when the toolbar_theme
     * attribute resolves to a non-zero id. If it does not, controlColor keeps its previous value.
     * The accent is recomputed from the theme, but the play, pause, stop, title and time views
     * here are all tinted with controlColor.
     */
    private void applyThemeColors(int headerTint) {
        if (headerTint == -1) {
            int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                headerTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeIndex));
                this.controlColor = headerTint;
            }
        } else {
            this.controlColor = headerTint;
        }
        this.controlAccentColor = this.controlColor;

        int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            this.controlAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeIndex), this.controlColor);
        }

        ImageView playButtonRef = findViewById(R.id.play);
        if (playButtonRef != null) {
            playButtonRef.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonRef = findViewById(R.id.pause);
        if (pauseButtonRef != null) {
            pauseButtonRef.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView artistView = findViewById(R.id.track_title);
        if (artistView != null) {
            artistView.setTextColor(this.controlColor);
        }
        TextView positionView = findViewById(R.id.time_current);
        if (positionView != null) {
            positionView.setTextColor(this.controlColor);
        }

        ImageView stopButtonRef = findViewById(R.id.stop);
        if (stopButtonRef != null) {
            stopButtonRef.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each entry encodes the action as its group id and the row position as its item id: 6 for
     * info, 1 for ringtone, 2 for notification, 3 for alarm, 4 for share. onContextItemSelected
     * decodes them the same way. The ringtone entry also requires a phone radio, and invalid
     * positions get no entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                // Get the selected item in the playlist
                AudioItem itemSelected = this.playlist.getItem(position);
                if (itemSelected != null) {
                    menu.setHeaderTitle(itemSelected.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneEnabled) {
                    if (this.hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reports a phone unless TelephonyManager says PHONE_TYPE_NONE. If no manager is returned, the
     * device still counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    /**
     * The item id carries the playlist position and the group id carries the action. An id of -1
     * goes to super. Group 6 opens the progress dialog for the selected item, and the other groups
     * are handled in the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent startIntent = null;
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // The write-settings permission comes first. Without it, the request
                            // is parked in the pending fields and the settings screen is shown,
                            // and onActivityResult resumes with requestStoragePermissionThenSet.
                            // The code passed (1, 2 or 3) selects ringtone, notification or alarm.
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionThenSet(1, position);
                            } else {
                                this.requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionThenSet(2, position);
                            } else {
                                this.requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionThenSet(3, position);
                            } else {
                                this.requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(position);
                                if (selectedItem != null) {
                                    String statusText = this.buildNowPlayingText(selectedItem);
                                    // Like the options-menu share, an empty text falls back to
                                    // listening_to with the station name.
                                    if (statusText.length() == 0) {
                                        statusText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                                    }

                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                                    startIntent = shareIntent;
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (startIntent != null) {
                                startActivity(startIntent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(position);
                                    // Only downloadable items that are not live streams qualify.
                                    // The PLAY intent sent after the download carries the index,
                                    // player type, playlist id, manager prefix and optional title,
                                    // plus a PendingIntent that reloads the playlist file. The
                                    // PLAY intent itself is wrapped in a PendingIntent with a new
                                    // request code from RequestCodes.next.
                                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
                                        // Start the track playing once it has been downloaded
                                        int requestCode = RequestCodes.next();
                                        Playlist forPlaylist = this.playlist;
                                        String title = selectedItem.title;
                                        startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                                        if (forPlaylist != null) {
                                            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", forPlaylist.id);
                                        }
                                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio263538_PlaylistManager.getPrefix());
                                        if ((title != null) && (!title.isEmpty())) {
                                            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio263538_PlaylistManager.createLoadIntent(this, "Radio263538_playlist.json");
                                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                        PendingIntent actionIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                                        if (actionIntent != null) {
                                            // When the cache service is bound, it is called
                                            // directly. Otherwise a DOWNLOAD intent with autoplay
                                            // enabled is started against the application context.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(selectedItem.uri, false, true, actionIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
                                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", actionIntent);

                                                this.startService(downloadIntent);
                                            }

                                            Radio263538.getAnalyticsEventName();
                                            getActivityTitleForAnalytics();
                                            Analytics.logEvent("Radio", "Play", "Radio263538");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            }
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(position);
                                    // Queues a download without autoplay. Live streams and items
                                    // that are not downloadable are skipped.
                                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
                                        if (this.cacheService == null) {
                                            startIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
                                            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);

                                            this.startService(startIntent);
                                        } else {
                                            this.cacheService.queueDownload(selectedItem.uri);
                                        }
                                    }
                                }
                                break;
                            }
                            case 13: {
                                // Cancelling a download needs the bound cache service. When it is
                                // unbound, nothing happens.
                                if ((this.playlist != null) && (this.cacheService != null)) {
                                    AudioItem selectedItem = this.playlist.getItem(position);
                                    if (selectedItem != null) {
                                        this.cacheService.cancelDownload(selectedItem.uri);
                                    }
                                }
                                break;
                            }
                            case 14:
                            case 15:
                                playTrack(position);

                                Radio263538.getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio263538");
                                break;
                            case 16:
                                // Pause and stop act only when the chosen row is the current track
                                // of the playlist the service holds. Any other row is ignored.
                                if ((this.audioService != null) && (this.playlist != null)
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    startIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(startIntent);
                                }
                                break;
                            case 17:
                                if ((this.audioService != null) && (this.playlist != null)
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    startIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(startIntent);
                                }
                                break;
                            case 18: {
                                // Resets the row's saved progress to 0. If the row is the
                                // service's current track, playback is stopped first. Either way
                                // the list is redrawn. Without a bound cache service, only the
                                // current-track case resets anything, and it stops playback
                                // without clearing progress.
                                boolean listNeedsRefresh = false;
                                if ((this.audioService != null) && (this.playlist != null)) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.stopPlayback();

                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                                        }
                                        listNeedsRefresh = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                                        listNeedsRefresh = true;
                                    }
                                    if (listNeedsRefresh) {
                                        RecyclerView.Adapter a = this.recyclerView.getAdapter();
                                        if (a != null) {
                                            a.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            }
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(position);
                                    if (selectedItem != null) {
                                        // Deletes the cached copy, through the bound service when
                                        // available, or else through a DELETE intent.
                                        if (this.cacheService == null) {
                                            startIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
                                            this.startService(startIntent);
                                        } else {
                                            this.cacheService.delete(selectedItem.uri);
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(position);
                if (selectedItem != null) {
                    this.pendingItem = selectedItem;
                    this.showDialog(3);
                }
            }
            // Every handled group, including group 6 when no playlist exists, reports the item as
            // consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Applies the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist with the saved repeat mode and the current shuffle mode. NOT_LOADED falls back to
     * expanding the list. An ERROR with status ERROR_EXPANDING stops the refresh animation, and
     * SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced. It is true when the service exists and
                // either has no playlist or holds the same playlist as the old one. Example: the
                // service is playing another playlist, so the new list is not pushed to it.
                boolean assignToService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    assignToService = false;
                }

                // Loaded lists start with the saved repeat mode, else OFF, and the current shuffle
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Runs before playlist is reassigned, so when no PLAYLIST_MODE is saved the old
                // playlist's mode carries over.
                Playlist.ShuffleMode playMode = getShuffleMode();

                Playlist loaded = Radio263538_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // The loaded list is saved right back through the manager, and the UI and
                    // blinker are brought in line with the service.
                    savePlaylist();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean assignToService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    assignToService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playMode = getShuffleMode();

                Playlist loaded = Radio263538_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returns no playlist, so the animation does not keep
                // spinning.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app519050.Radio263538.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // Any other status, or a missing STATUS extra, leaves the UI unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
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

    /**
     * Refreshes the bar and label once per second while the service is playing. It reschedules
     * itself on the seek bar when one exists, and otherwise on the time label. A position of -1
     * shows "0:00" and is passed to the seek bar as it stands.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String currentPos = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentPos = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(currentPos);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    String currentPos = "0:00";
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        currentPos = TimeFormatter.format(progress);
                    }
                    setCurrentTimeText(currentPos);
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The label is looked up lazily and cached in the field. Without the view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String currentPos) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(currentPos);
        }
    }

    // Toggles the elapsed time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick flips the label, starting from hidden because blinkVisible begins
                // false. INVISIBLE keeps the label's space, so the layout does not jump.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. State changes update the
     * buttons, blinker, progress and title, and then redraw the list so the rows show the new
     * state. Position and text broadcasts update only the labels, and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is starting: the pause button shows, blinking stops with the
                    // label left visible, and progress resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateNowPlayingUi restarts the per-second updater that the Paused or
                        // Stopped handling left idle.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // The title is cleared unless it already reads no_track, and the progress
                    // display returns to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // Update position label
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0, and the label is formatted from
                    // the same value.
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped blanks the title, unless the title already reads no_track. Example:
                // stopped with title "Song", new text "Next", title becomes empty. Stopped with
                // title no_track, the new text "Next" is shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * For example, title "Song" with artist "A" and year "1999" gives "Song (A, 1999)", and album
     * "B" alone gives "Song (B)". Remote items get a space and their uri appended. Without a title
     * the uri is used alone. A non-empty result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String nowPlayingText = "";

        if (selectedItem != null) {
            String trackTitle = selectedItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The other combinations follow the same pattern: album and year give "Song (B,
                // 1999)", and year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle += album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                }
                if (selectedItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += selectedItem.uri;
                }
                nowPlayingText = trackTitle;
            } else {
                trackTitle = selectedItem.uri;
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    nowPlayingText = selectedItem.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState still keeps
     * the last title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private PlayerType streamKind = PlayerType.STREAM;

    /**
     * The three codes double as context-menu group ids and as permission request codes.
     * requestStoragePermissionThenSet and onRequestPermissionsResult map each to a RingtoneManager
     * type.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;

    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Parks the code and position before asking, so onActivityResult can continue the request
     * after the settings screen. The confirm listener serves both buttons: positive opens this
     * package's write-settings page, and any other button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = type;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            }
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            }
        );
    }

    /**
     * Before Android M there is no runtime grant for system settings, so this returns true. From M
     * on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * With storage permission already granted, the sound is set at once and the pending pair is
     * cleared. Otherwise permission is requested, through a rationale dialog first when the system
     * asks for one, and onRequestPermissionsResult finishes with the stored pendingRequestType.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int type) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = type;

        int currentCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (currentCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write the file.
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio263538.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // We already have the permission, so proceed as if we were given it
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                this.setRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION:
                this.setRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_ALARM:
                this.setRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Positive and negative buttons share one listener, which tells them apart by the which
     * argument. Dismissing the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Codes 1, 2 and 3 set the matching sound only when the first grant result is
     * PERMISSION_GRANTED. An empty result array means the request was dismissed. The pending pair
     * is cleared after every result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.

        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneOrSound(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneOrSound(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneOrSound(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Each check that fails shows its own toast. The conditions are mounted external storage, an
     * existing playlist, a valid index, an item that is not a live stream, and, for ringtones
     * only, a phone radio. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int playlistIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(playlistIndex)) {
                    selectedItem = playlist.getItem(playlistIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        if ((!this.hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intentService = new Intent(this, SetRingtoneService.class);
                            intentService.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intentService.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intentService.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            this.startService(intentService);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have labels. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(labelId);
    }

    /**
     * True only for MEDIA_MOUNTED. A read-only mount or any other state gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private SeekBar seekBar;

    private CacheSyncTask cacheTask;

    // Brings the cache service's item states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, cacheService and audioService the task reads from its
         * background thread. It is set before execute is called.
         */
        Radio263538 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean handled = false;
            final Playlist currentPlaylist = this.radio.playlist;
            final AudioCacheService cacheService = this.radio.cacheService;

            if ((currentPlaylist != null) && (cacheService != null)) {
                // Wi-Fi is sampled once for the whole pass, so a change in network mid-loop does
                // not affect queueing.
                boolean hasWifi = NetworkState.isWifi();
                String url = null;

                AudioItem currentItem = null;

                final AudioService player = this.radio.audioService;
                if (player != null) {
                    boolean playingList = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    if (playingList) {
                        currentItem = player.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every item, so cancellation from onStop stops the pass
                        // between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            boolean knownToCacheService = cacheService.contains(url);
                            if (knownToCacheService) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean foundAndValid = false;
                                    if (cacheService != null) {
                                        String itemPath = cacheItem.fileName;
                                        if ((itemPath != null) && (itemPath.length() > 0)) {
                                            String cachePath = cacheService.getCachePath(itemPath);
                                            if ((new File(cachePath)).exists()) {
                                                foundAndValid = true;
                                            }
                                        }
                                    }
                                    if (!foundAndValid) {
                                        handled = true;
                                        cacheService.setCached(url, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadFound = false;
                                        if (cacheService != null) {
                                            String itemPath = cacheItem.fileName;
                                            if ((itemPath != null) && (itemPath.length() > 0)) {
                                                String cachePath = cacheService.getCachePath(itemPath);
                                                if ((new File(cachePath)).exists()) {
                                                    downloadFound = true;
                                                }
                                            }
                                        }
                                        if (downloadFound) {
                                            cacheService.setCached(url, true);
                                        } else {
                                            cacheService.setState(url, CacheItem.CacheState.NONE);
                                        }

                                        handled = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (hasWifi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // PLAYING or STREAMING is left only on the service's current
                                    // track of this playlist. Example: the service plays another
                                    // list, so playingList is false and every such row is set to
                                    // STOPPED.
                                    if ((!currentTrack) || (!playingList)) {
                                        handled = true;
                                        cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            if (playingList) {
                                if (currentTrack) {
                                    CacheItem.CacheState newState = null;
                                    boolean needsUpdating = false;

                                    // The current track's state follows the player: STREAMING or
                                    // PLAYING while playing, PAUSED while paused. Any other player
                                    // state leaves the entry unchanged.
                                    if (player.isPlaying()) {
                                        if (player.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                        needsUpdating = true;
                                    } else {
                                        if (player.isPaused()) {
                                            newState = CacheItem.CacheState.PAUSED;
                                            needsUpdating = true;
                                        }
                                    }
                                    if (needsUpdating) {
                                        handled = true;
                                        cacheService.setState(url, newState);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean knownToCacheService = cacheService.contains(url);
                            if (knownToCacheService) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean foundAndValid = false;
                                    if (cacheService != null) {
                                        String itemPath = cacheItem.fileName;
                                        if ((itemPath != null) && (itemPath.length() > 0)) {
                                            String cachePath = cacheService.getCachePath(itemPath);
                                            if ((new File(cachePath)).exists()) {
                                                foundAndValid = true;
                                            }
                                        }
                                    }
                                    if (!foundAndValid) {
                                        handled = true;
                                        cacheService.setCached(url, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadFound = false;
                                        if (cacheService != null) {
                                            String itemPath = cacheItem.fileName;
                                            if ((itemPath != null) && (itemPath.length() > 0)) {
                                                String cachePath = cacheService.getCachePath(itemPath);
                                                if ((new File(cachePath)).exists()) {
                                                    downloadFound = true;
                                                }
                                            }
                                        }
                                        if (downloadFound) {
                                            cacheService.setCached(url, true);
                                        } else {
                                            cacheService.setState(url, CacheItem.CacheState.NONE);
                                        }

                                        handled = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.cacheService;
            }

            return handled;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean handled = (Boolean) result;
            if (!isCancelled()) {
                if (handled) {
                    if (this.radio.recyclerView != null) {
                        RecyclerView.Adapter a = radio.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
