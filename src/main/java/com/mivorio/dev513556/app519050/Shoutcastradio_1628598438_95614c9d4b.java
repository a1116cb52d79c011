/*
 * Drives a radio screen: a list of stream and audio tracks shown in a RecyclerView and played
 * through a bound AudioService, with per-row context actions for track info, ringtone-type sounds,
 * sharing and cache downloads. onCreate either builds the playlist from four resource arrays or
 * asks the PlaylistManager service to load or expand a saved one. That result comes back as a
 * local broadcast, which PlaylistManagerReceiver turns into the playlist field, hands to the audio
 * service and binds to the adapter. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes each of these, so service-backed actions only work between the two.
 * Playback changes flow back through AudioServiceReceiver and a one-second progress runnable into
 * the buttons, seek bar, title and elapsed-time text.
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
 * Acts as its own listener three ways: onClick serves the control buttons, onItemClick serves a
 * tapped row, and onCreateContextMenu builds the long-press menu for a row, whose choice comes
 * back through onContextItemSelected.
 */
public class Shoutcastradio_1628598438_95614c9d4b extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRunPending = true;

    /**
     * The answer comes from the static themeChecker, shared by every instance of this class,
     * queried with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent screen class names come from a string-array resource, so the set of parents is
     * changed in resources rather than here.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker serves every instance and outlives each recreation of the screen.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field doubles as its registration flag: onStart creates and registers one only
     * while it is null, and onStop unregisters it and sets it back to null, so a second onStart
     * never registers a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when the system asks for a non-configuration instance during a configuration change, and
     * cleared again in every onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist can be expanded. onCreateOptionsMenu keeps the refresh item only
     * then, and the flag is carried across recreation under NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Null until the menu is built, and again whenever refresh is removed from it;
     * startProgressAction and stopProgressAction check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before refreshMenuItem existed. onCreateOptionsMenu
     * replays it once the item is found, and startProgressAction clears it once the view is
     * expanded.
     */
    private boolean progressActionPending;
    /**
     * Chooses how the playlist is obtained: when true the PlaylistManager service loads or expands
     * it, when false onCreate builds it straight from resource arrays. It also makes onStop save
     * the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When set and a service is bound, setupList and onServiceConnected start playback from track
     * 0; each clears it after acting.
     */
    private boolean resumeFromStart;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by setupList or onServiceConnected, whichever sees both a playlist and a service
     * first, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved under StatusText and compared with the no_track string by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Started each time the cache service connects and cancelled in onStop; its background loop
     * checks for cancellation after each playlist row.
     */
    private Shoutcastradio_1628598438_95614c9d4b.CacheSyncTask cacheSyncTask;
    /**
     * Swatch colour last painted behind the controls strip.
     */
    private int toolbarColor;

    /**
     * Saved values are read from the bundle in onCreate, so nothing beyond the base restore
     * happens here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Writes the track-info dialog state and screen flags under string keys that onCreate reads
	 * back; a key renamed in one place and not the other silently restores a default of false,
	 * null or 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

        // Present only while a track-info lookup is due or running; onCreate counts its presence
        // like a showing info dialog when it picks the playlist's maximum age.
        if (pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is up and its view exists;
        // otherwise TrackInfoScrollY is left out and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps a progress request that arrived before the menu existed, so the spinner still
        // appears after recreation.
        bundle.putBoolean("StartProgressWhenActionReady", progressActionPending);

        bundle.putBoolean("NeedRefreshAction", refreshNeeded);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
	}

    /**
     * Records that a configuration change is under way, then returns whatever the base class
     * retains.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * This layout, together with the radio_controls layout inflated into it in onCreate, must
     * supply the ids looked up later: music_controls, recycler, play, pause, stop, seekbar,
     * track_title, time_current and contentAdLayout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1628598438_95614c9d4b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * A swatch of -1 means none was found: the controls background is left as it was and only the
     * contrasting colour is applied. Otherwise the swatch is stored and painted behind
     * music_controls, if that view can be found.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastingColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(contrastingColor);
    }

    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 until onCreate fills in the default station index; the share fallback text reads it
     * through StationNames.getName.
     */
    int stationId = -1;

	/**
	 * Builds the screen in order: inflate the controls, wire the buttons and list, restore saved
	 * state, read the launch intent, then obtain the playlist. Restoring comes before the playlist
	 * step because showingTrackInfo and pendingItem decide the maximum age passed to
	 * startPlaylistLoad.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1628598438_95614c9d4b_activity_title);

        // music_controls is a ViewStub swapped for radio_controls. With NO_ID as inflated id the
        // inflated root keeps whatever id the radio_controls layout gives it, so the later
        // findViewById(R.id.music_controls) in onToolbarSwatchReady finds it only if that layout
        // uses the same id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not already held and wired only if found, so a controls
        // layout without one of them still works.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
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
        // seekListener forwards user seeks to the service only while this screen's playlist is the
        // one playing.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null)
            seekBarView.setOnSeekBarChangeListener(seekListener);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets RecyclerView skip relaying out itself when adapter contents change, since row
        // changes never alter the list's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True when either an info dialog or a pending lookup is being restored; it forces a
        // maximum age of 0 in the playlist load below.
        boolean showingHtml = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingHtml = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means the progress dialog was mid-lookup; keeping it lets the lookup be
            // started again for that item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingHtml = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle both shows the text and stores it back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so rotating the screen does not play the
        // AutoPlayTrack row a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so playback from the start is never carried over from an
        // earlier instance.
        resumeFromStart = false;

        // When the manager service is already loading or expanding, its result will arrive as a
        // broadcast to PlaylistManagerReceiver, so the else branch starts no new load.
        if (!Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decides from the track type and file arrays whether the list must be built by the
            // manager. When it must, refresh is offered and a load is requested, and the list
            // appears only once PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628598438_95614c9d4b_track_types, R.array.Shoutcastradio_1628598438_95614c9d4b_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // With no dialog involved the saved playlist may be up to one day old.
                // While a track-info dialog is being restored, a max age
                // of 0 is passed instead.
                startPlaylistLoad(((!showingTrackInfo) && (!showingHtml)) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Static case: the whole playlist is built here from four parallel resource
                // arrays, with the shuffle mode from saved preferences and repeat off, and shown
                // at once by setupList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is given to the shell handed to the manager in expandPlaylist.
                builder.name = "Shoutcastradio_1628598438_95614c9d4b/radio_playlist_68";
                builder = builder.addTracks(this, R.array.Shoutcastradio_1628598438_95614c9d4b_track_files, R.array.Shoutcastradio_1628598438_95614c9d4b_track_titles,
                        R.array.Shoutcastradio_1628598438_95614c9d4b_track_descriptions, R.array.Shoutcastradio_1628598438_95614c9d4b_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = defaultShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                setupList();
            }
        }
        else
        {
            // After recreation these two flags already came from the bundle; only a fresh start
            // computes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628598438_95614c9d4b_track_types, R.array.Shoutcastradio_1628598438_95614c9d4b_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already in flight gets the refresh spinner; without a menu yet, the
            // request is parked in progressActionPending.
            if (Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.isExpanding(this))
                startProgressAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // displayRotation stays -1 when no display is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation =  display.getRotation();

        // -1 makes applyToolbarColor take its colour from the toolbar theme rather than from a
        // swatch.
        applyToolbarColor(-1);
	}

    /**
     * Reconnects what onStop released: the audio and cache services and the three receivers, then
     * refreshes the controls from whatever the service already knows.
     */
    @Override
    public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is pending. The bind intent names the
        // START action and player type 3; BIND_AUTO_CREATE creates the service when it is not
        // running, and the result arrives in audioServiceConnection.
        if (!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null,
                    Shoutcastradio_1628598438_95614c9d4b.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound takes bindService's return value, so a bind the system refuses leaves it
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All receivers go through LocalBroadcastManager, so they only see broadcasts sent inside
        // this app's process.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Results of startPlaylistLoad, expandPlaylist and savePlaylist come back on these five
        // actions.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // onStop drops the seek bar reference, so it is fetched again here.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Acts only while audioService is set and plays this playlist; onServiceConnected calls it
        // again once the binding completes.
        updatePlayerState();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
	 * receivers and stops the progress and blink updates, so nothing is left running while the
	 * screen is hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();

        // Skipped while the manager is saving or expanding, so a second save does not overlap work
        // already in flight.
        if (playlistExpandable && !Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound, since the task reads audioCacheService
        // from its background thread.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // audioCacheService is cleared with the binding, so the context-menu actions fall back to
        // starting AudioCacheService by intent.
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // serviceBinding is cleared as well, so onStart binds again. A bind still in flight when
        // onStop runs is unbound too.
        if (serviceConnected || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the pending one-second progress tick scheduled by updatePlayerState.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        stopBlinking();

		// updatePlayerState rewrites the title only when trackTitleView is null, so clearing it
		// here makes the next start refresh the title.
		trackTitleView = null;

        seekBar = null;

        // Collapses the refresh spinner and drops any parked request.
        stopProgressAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Every pause stores the list scroll position and the playlist's playback state and current
	 * index, so restoreListIndex can scroll back later.
	 */
	@Override
	public void onPause() {
		super.onPause();

        saveListIndex();

        retainingInstance = false;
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
	 * Only for expandable playlists: an EXPANDED manager status re-expands from resources, a SAVED
	 * status reloads the saved file if it is at most one day old, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

    /**
     * Cancels a running track-info lookup and drops the pending item before teardown; the service
     * bindings were already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Return path from the system write-settings screen opened by requestWriteSettingsPermission.
     * If writing is now allowed and a choice is still pending, the ringtone request resumes with
     * the stored group and row; otherwise the pending choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (pendingRingtoneType != -1))
                    requestSetRingtone(permissionRequestCode, pendingRingtoneType);
            }
            else
            {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * statusText is updated even when no title view exists yet, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this screen's playlist; for example, a service playing another screen's list
     * leaves play visible here.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause = ((playing) && (isPlaylistCurrent()));

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setElapsedText(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

	private TextView trackTitleView;

    private Playlist playlist;

    /**
     * Request code for the system write-settings screen, kept apart from the permission request
     * codes 1 to 3, which are the context-menu group ids.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * While a ringtone request waits for a permission or a dialog, permissionRequestCode holds the
     * menu group (1 to 3) and pendingRingtoneType holds the chosen row's playlist position; both
     * are -1 when nothing waits.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Request codes 1 to 3 are the ringtone, notification and alarm group ids passed by
     * requestSetRingtone. A grant converts the group into the type value setRingtone expects; a
     * denial does nothing. Any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            case 2:
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Group to type: 1 stays 1, 2 stays 2, 3 becomes 4, the three values
                    // ringtoneTypeName names as ringtone, notification sound and alarm sound.
                    int type = 1;
                    switch (requestCode)
                    {
                        case 2:
                            type = 2;
                            break;

                        case 3:
                            type = 4;
                            break;

                        default:
                            break;
                    }

                    setRingtone(pendingRingtoneType, type);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending choice is cleared after every result, granted or not, so a later result
        // cannot act on a stale row.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * From API 23 on, changing system sounds needs the separate write-settings grant; below that
     * it is always treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports no phone radio; a missing
     * manager counts as telephony being present.
     */
    private boolean hasTelephony()
    {
        boolean enabled = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            enabled = false;
        }

        return enabled;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * which is the context-menu group and is reused as the permission request code; ringtoneType
     * here is the chosen row's position. With storage permission the sound is set at once;
     * otherwise the request goes to the system, after a rationale dialog when one should be shown,
     * and resumes in onRequestPermissionsResult.
     */
    private void requestSetRingtone(int which, int ringtoneType)
    {
        permissionRequestCode = which;
        pendingRingtoneType = ringtoneType;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            // True when the user turned the permission down before without blocking further
            // prompts, so a reason is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the permissionRequestCode field, because this listener's
                                // own which parameter hides the outer one and holds the pressed
                                // button.
                                ActivityCompat.requestPermissions(Shoutcastradio_1628598438_95614c9d4b.this,
                                        new String[]{permission}, permissionRequestCode);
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
            } else {
                // The answer arrives in onRequestPermissionsResult with which as request code; the
                // pending fields stay set until then.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        which);
            }
        }
        else
        {
            // Same group-to-type mapping as onRequestPermissionsResult: group 3 asks for type 4.
            switch (which)
            {
                case 1:
                    setRingtone(pendingRingtoneType, 1);
                    break;

                case 2:
                    setRingtone(pendingRingtoneType, 2);
                    break;

                case 3:
                    setRingtone(pendingRingtoneType, 4);
                    break;
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Stores the pending group and row, then explains why the write-settings grant is needed. OK
     * opens the system screen and the answer comes back in onActivityResult; Cancel, back or
     * touching outside clears the pending choice.
     */
    private void requestWriteSettingsPermission(int which, int index)
    {
        permissionRequestCode = which;
        pendingRingtoneType = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens that package's own
                        // toggle rather than the full list.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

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
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a back
     * press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * which is a playlist position and ringtoneType one of 1, 2 or 4. Checks run in order:
     * external storage mounted, playlist present, valid row, not a live stream, and for type 1 a
     * device with telephony. Only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the type; each failure shows a toast instead.
     */
    private void setRingtone(int which, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || (ringtoneType != 1))
                    {
                        // Reached when the device has telephony or the type is not 1, so
                        // notification and alarm sounds can still be set on a device without a
                        // phone radio.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three type values to string resources for messages; any other value throws
     * IllegalArgumentException, and every caller here passes 1, 2 or 4.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track arrays. The manager
     * gets an empty shell with name, modes and owner class through its static setCurrentPlaylist
     * slot, and the resource ids, target file name and a save-after flag through intent extras.
     * The refresh spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR
     * with ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1628598438_95614c9d4b/radio_playlist_68";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = defaultShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1628598438_95614c9d4b_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1628598438_95614c9d4b_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1628598438_95614c9d4b_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1628598438_95614c9d4b_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628598438_95614c9d4b_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startProgressAction();

    }

    /**
     * Gives "radio_event": the lower-cased type name plus a suffix.
     */
    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Binds playlist to the list: the first call creates the adapter, later calls hand the new
     * playlist to the existing one so the view keeps its state. Then the saved scroll position is
     * restored and any pending start of playback is carried out.
     */
    private void setupList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1628598438_95614c9d4b));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Runs after the adapter holds the new data, so the saved position refers to rows that now
        // exist.
        restoreListIndex();

        // Without a set service, autoPlayTrack and resumeFromStart stay pending for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            // Plays only when the service is stopped, or paused on a different playlist; a service
            // playing, or paused on this list, is left alone. Either way autoPlayTrack is reset,
            // so AutoPlayTrack 2 with the service paused on this list plays nothing and is not
            // retried.
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = (playlist.isSamePlaylist(servicePlaylist));

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!playlistMatches)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (resumeFromStart)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = (playlist.isSamePlaylist(servicePlaylist));

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!playlistMatches)))
                {
                    playTrack(0);
                }
            }
            else
                return;
            // Reached only after one of the two play branches, so resumeFromStart is cleared only
            // once it has been considered.
            resumeFromStart = false;
        }
    }

    /**
     * Keys in the preferences file returned by preferences(); defaultShuffleMode reads
     * PLAYLIST_MODE back and PlaylistManagerReceiver reads REPEAT_MODE.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * A named preferences file, separate from the getPreferences file that holds listIndex,
     * playerState and currentTrack.
     */
    private SharedPreferences preferences()
    {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved preference wins; it must be a ShuffleMode name, since valueOf throws on anything
     * else. Without one the mode comes from the local playlist, then from the service, then falls
     * back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode defaultShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = preferences().getString(PLAYLIST_MODE, null);
        if (saved != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, then saves it with
     * commit, which writes before returning. A null or empty message shows no toast; the options
     * menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
                servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = preferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Repeat reaches the service through setRepeatMode but is set directly on the local playlist;
     * the saved REPEAT_MODE is applied to each playlist the manager delivers.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = preferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Gate for the playback controls and broadcasts here: true only when audioService is set, a
     * playlist exists, and the service's playlist is the same one.
     */
    private boolean isPlaylistCurrent()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * One Toast is reused, so each new message replaces the text of the previous one rather than
     * creating another toast.
     */
    private void showToast(String s)
    {
        if ((s != null) && (s.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

	private Toast toast = null;

    /**
     * With nothing saved the list scrolls to row 0.
     */
    private void restoreListIndex()
    {
        SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);
        if (savedPreferences != null)
        {
            int savedListIndex = savedPreferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, turning -1 (no row fully visible, for example an empty
     * list) into 0. With a playlist, its playback state name and current index are stored too, all
     * in one synchronous commit.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);
            if (savedPreferences != null)
            {
                SharedPreferences.Editor editableSharedPreferences = savedPreferences.edit();
                if (editableSharedPreferences != null)
                {
                    editableSharedPreferences.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editableSharedPreferences.putString("playerState", playlist.playbackState.name());
                        editableSharedPreferences.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editableSharedPreferences.commit();
                }
            }
        }
    }

	private int themeColor = -536870913;

    private int accentColor = -536870913;

    /**
     * color -1 means take the text colour from the toolbar_theme attribute; when that attribute is
     * missing themeColor keeps its earlier value. accentColor is then derived from the same theme
     * with themeColor as fallback, and themeColor tints the play, pause and stop icons and colours
     * the title and elapsed-time text.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = color;
            }
        }
        else
            themeColor = color;

        accentColor = themeColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), themeColor);
        }

		// SRC_IN keeps each icon's shape and replaces its colours with themeColor.
		ImageView playIndicator = (ImageView)findViewById(R.id.play);
		if (playIndicator != null)
			playIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
		if (pauseIndicator != null)
			pauseIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView titleIndicator = (TextView)findViewById(R.id.track_title);
		if (titleIndicator != null)
			titleIndicator.setTextColor(themeColor);

		TextView currentTimeIndicator = (TextView)findViewById(R.id.time_current);
		if (currentTimeIndicator != null)
			currentTimeIndicator.setTextColor(themeColor);

		ImageView stopIndicator = (ImageView)findViewById(R.id.stop);
		if (stopIndicator != null)
			stopIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Each entry encodes its action in the group id and the row position in the item id, which
	 * onContextItemSelected decodes. Nothing is added for an invalid position. With the enable
	 * flags as initialised, only track info and share appear.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a null item gets the generic header
                // instead.
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			}
			else
            {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

			// The ringtone entry also needs telephony, matching the check setRingtone makes for
			// type 1.
			if (ringtoneEnabled)
			{
				if (hasTelephony())
                    menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
            {
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
			if (alarmEnabled)
            {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
			if (shareEnabled)
            {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
		}
	}

    /**
     * Dispatches on the group id and acts on the row given by the item id; an item id of -1 is not
     * a row and goes to the base class. Cases that build a service intent leave it in intent,
     * which is started once after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Records the item and shows the progress dialog; onPrepareDialog sees pendingItem and
        // starts the matching lookup.
        if (groupId == TRACK_INFO_GROUP)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }
        else
        {
            Intent intent = null;

            switch (groupId)
            {
                // When system settings cannot be written yet, the write-settings grant is asked
                // for first, and onActivityResult resumes the same request.
                case (RINGTONE_GROUP):
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetRingtone(RINGTONE_GROUP, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_GROUP, itemId);
                        }
                    }

                    break;

                case (NOTIFICATION_GROUP):
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetRingtone(NOTIFICATION_GROUP, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_GROUP, itemId);
                        }
                    }

                    break;

                case (ALARM_GROUP):
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetRingtone(ALARM_GROUP, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_GROUP, itemId);
                        }
                    }

                    break;

                case (SHARE_GROUP):
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // describe returns an empty string for an item with neither title
                                // nor URI; the station name then fills in.
                                String text = describe(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    break;

                // Plays the row whichever of the two groups chose it, and logs a play event.
                case (14):
                case (15):
                    playTrack(itemId);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628598438_95614c9d4b");

                    break;

                // Pause and stop act only when the row is the service's current track on this same
                // playlist; other rows are ignored.
                case (16):
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                    break;

                case (17):
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    break;

                // Clears the row's cached playback progress, stopping playback first when it is
                // the row being played. The list is redrawn only when a progress reset actually
                // happened, which needs the cache service bound.
                case (18):
                    boolean changed = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Download then play, for downloadable non-live items. A PLAY intent for
                // AudioService with row, playlist id, manager prefix and title is wrapped in a
                // PendingIntent, together with a second PendingIntent that reloads the saved
                // playlist file, and passed to the download as its autoplay intent.
                case (11):
                    if ((playlist != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())))
                        {
                            // Each PendingIntent takes a fresh request code from
                            // RequestCodes.next(), so one created for another row does not match
                            // and replace it.
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;

                            Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                            {
                                startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                            }
                            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.getNamePrefix());
                            if ((title != null) && (!title.isEmpty()))
                                startIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                            Intent loadIntent = Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1628598438_95614c9d4b_playlist.json");
                            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);

                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with an equivalent DOWNLOAD intent
                                // carrying the same autoplay PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628598438_95614c9d4b");
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Queues a download without playing. Unbound, the DOWNLOAD intent with AUTOPLAY
                // false is left in intent and started after the switch.
                case (12):
                    if ((playlist != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; with none bound nothing happens.
                case (13):
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the row's cached copy, directly or through a DELETE intent started after
                // the switch.
                case (19):
                    if ((playlist != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.delete(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Only the pause, stop, queue and delete cases leave an intent here.
            if (intent != null)
                startService(intent);

            return true;
        }
    }

    // Context Menu Options

    private static final int RINGTONE_GROUP = 1;
    /**
     * These group ids, with RINGTONE_GROUP above, tag the context entries. 1 to 3 double as
     * permission request codes, and requestSetRingtone and onRequestPermissionsResult turn them
     * into types 1, 2 and 4.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * Read both when building the context menu and when handling a choice, so a disabled entry
     * does nothing even if its id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action; when false the share item is removed from the options
     * menu.
     */
    private boolean shareActionEnabled = true;

    private boolean blinkVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView currentTimeView;

    private SeekBar seekBar;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run on the thread that may touch dialogs.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Routes control clicks by view id. Previous and next move the service when it plays this
	 * list, and otherwise only move the local cursor and redraw. Shuffle and repeat change modes
	 * for both the local list and the service.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			Intent intent = null;

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // setPlaylist makes this screen's list the service's list before the PLAY
                    // intent, which names the current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628598438_95614c9d4b");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // isPlaylistCurrent is true only with audioService set, so the service's previous
                // and next actions are available inside these branches.
                if (isPlaylistCurrent())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistCurrent())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The toggle reads the preference-backed mode, so it flips the saved setting:
                // SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = defaultShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. A missing playlist or mode counts
                // as OFF, so the first press then selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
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
	}

	// Options Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced onto the toolbar as an icon when enabled, and refresh is kept only when
        // the playlist can be rebuilt.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshMenuItem is set only here, so a spinner request parked in progressActionPending
        // can start now that the item exists.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActionPending)
            {
                startProgressAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items handled here return true unless marked false, and false hands the item to the base
     * class too. Shuffle items are marked false after acting, and repeat items when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        int itemId = item.getItemId();
        boolean result = true;

        switch (itemId)
        {
            case (R.id.shuffle_mode_on):
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case (R.id.shuffle_mode_off):
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case (R.id.repeat_mode_all):
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else result = false;
                break;

            case (R.id.repeat_mode_single):
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else result = false;
                break;

            case (R.id.repeat_mode_off):
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else result = false;
                break;

            case (R.id.stop):
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Builds the share text from the best source: the service's now-playing text, unless
            // it is the no_track string, plus the URI of a remote current item; otherwise describe
            // of the local current item; otherwise the station name. For example, now-playing text
            // Song on a remote item gives the listening_to text for Song, a space, then the URI.
            case (R.id.share):
                String message = "";

                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String trackName = audioService.getNowPlayingText();

                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track))))
                        message = getString(R.string.listening_to, trackName);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote()))
                    {
                        // The URI follows the text after a space, or stands alone when no text was
                        // usable.
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    message = describe(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            // The scroll position is saved first, so setupList can return to it when the expanded
            // list arrives.
            case (R.id.refresh):
                saveListIndex();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628598438_95614c9d4b");

                break;

            // Always answers with the no_current_track toast.
            case (R.id.goto_current_track):
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            default:
                result = false;
        }
		
        if (!result)
            result = super.onOptionsItemSelected(item);
		
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    protected static final int PROGRESS_DIALOG_ID = 3;
    protected static final int STREAM_TRACK_INFO_DIALOG_ID = 2;

	/**
	 * serviceBinding is true from bindService until onServiceConnected, and again after an
	 * unexpected disconnect; onStart binds only when both flags are false.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder in onServiceConnected; onStop leaves it set and only onDestroy clears
	 * it.
	 */
	private AudioService audioService;

    /**
     * Texts for the sections of the track-info dialog, set for streams by applyStreamInfo;
     * onPrepareDialog hides each section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the progress dialog is waiting for; non-null while a lookup is due or
     * running.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI for which stream info is not fetched again; isNewHtml compares against it. Declared
     * volatile, so a write from another thread is seen by the next read on the UI thread.
     */
    volatile String lastBadHtml;

	/**
	 * Brings the bound AudioService into this screen and reconciles the two playlists once the
	 * binding completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		     @Override
		     public void onServiceConnected(ComponentName className, IBinder binder) {
                 audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
					 serviceConnected = true;
					 serviceBinding = false;

                 updatePlayerState();

                 if ((audioService != null) && (isPlaylistCurrent()))
                 {
                     if (audioService.getState() == AudioService.PlaybackState.Paused)
                     {
                         startBlinking();
                     }
                 }

                 // Playlist reconciliation: a non-empty service list that is the same playlist
                 // replaces the local object, so both sides share one current index and state; a
                 // null or empty service list receives the local one; a different non-empty list
                 // is left alone.
                 if ((playlist != null) && (audioService != null))
                 {
                     Playlist servicePlaylist = audioService.getPlaylist();
                     if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                     {
                         if (playlist.isSamePlaylist(servicePlaylist))
                         {
                             playlist = servicePlaylist;
                             audioService.playerType = 3;
                             audioService.setAutoPlay(false);

                             PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                             if (adapter != null)
                                 adapter.setPlaylist(servicePlaylist);
                         }
                     }
                     else
                     {
                         audioService.setPlaylist(playlist);
                         audioService.playerType = 3;
                         audioService.setAutoPlay(false);
                     }

                     // Pending playback runs here whenever it is set, without the
                     // stopped-or-paused check that setupList makes first.
                     if (autoPlayTrack >= 0)
                     {
                         playTrack(autoPlayTrack);
                         autoPlayTrack = -1;
                         resumeFromStart = false;
                     }
                     else if (resumeFromStart)
                     {
                         playTrack(0);
                         resumeFromStart = false;
                     }
                 }
		     }

		     // The binding stays registered when the service's process dies, and the system calls
		     // onServiceConnected again when it returns, so serviceBinding is set to keep onStart
		     // from binding a second time.
		     @Override
		     public void onServiceDisconnected(ComponentName className) {
					 serviceConnected = false;
					 serviceBinding = true;
		     }
	};


    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Seeks reach the service only while it plays this screen's playlist; otherwise the
        // listener gets null.
        @Override
        AudioService getAudioService() {
            return isPlaylistCurrent() ? audioService : null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private TrackInfoHolder cacheTask;

    /**
     * Once the cache service is bound it is switched to the shared audio_cache.dat file, this
     * screen's own cache file is merged in, and a CacheSyncTask brings the cache entries in line
     * with files on disk and the player state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1628598438_95614c9d4b_cache.dat");
            // The task gets the activity through a field before execute, since doInBackground
            // reads its playlist and services.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1628598438_95614c9d4b.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTask = null;
        }
    };

	/**
	 * Managed dialogs shown with showDialog: the track-info dialog and an indeterminate progress
	 * dialog shown while a lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id)
		{
			case (STREAM_TRACK_INFO_DIALOG_ID):
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                // Closing the dialog by OK or cancel clears showingTrackInfo, so
                                // it is not treated as showing after recreation.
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

            case (PROGRESS_DIALOG_ID):
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog builds a fresh one; with no task running the cancel only dismisses
                // it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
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
	 * Runs before each showing of a managed dialog. For the info dialog it fills the sections from
	 * the trackInfo fields; for the progress dialog it starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
            case (STREAM_TRACK_INFO_DIALOG_ID):
                // Filled only while showingTrackInfo is true, which showStreamInfo sets before
                // calling showDialog.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or missing title shows the track_has_no_title text, whereas the
                        // other sections are hidden when empty.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    // Artist

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    // Album

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    // Year

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);

                    }

                    // Shoutcast Metadata

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                    
                    // Description

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    final ScrollView scrollView;

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out and
                            // the content height is known; trackInfoScrollY is 0 for a new dialog
                            // and the saved offset after recreation.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;

            // Chooses the lookup by item kind: live streams query stream info, assets are read
            // from the packaged assets, other items are fetched remotely. With no pending item the
            // dialog is removed again at once.
            case (PROGRESS_DIALOG_ID):
            {
                final AudioItem uItem = pendingItem;
                if (uItem != null)
                {
                    if (uItem.type.isLiveStream())
                    {
                        // A stream whose URI equals lastBadHtml is not queried again; the dialog
                        // shows empty stream info straight away.
                        if (isNewHtml(uItem.uri))
                        {
                            pendingItem = uItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Shoutcastradio_1628598438_95614c9d4b_DownloadListener(this, uItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{uItem.uri});
                        }
                        else
                            showStreamInfo(uItem, StreamInfo.empty());
                    }
                    else
                    {
                        pendingItem = uItem;

                        TrackInfoCallback listener = new Shoutcastradio_1628598438_95614c9d4b_TrackInfoCallback(this, uItem);

                        if (uItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String fileName = uItem.uri;
                                // The asset path joins the playlist folder, or the default folder
                                // without a playlist, and the item URI: folder audio and URI a.mp3
                                // give audio/a.mp3, while an empty or null folder uses the URI
                                // alone.
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                String path;
                                if ((folder == null) || ("".equals(folder)))
                                    path = fileName;
                                else
                                    path = folder + "/" + fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                // openFd failed, for example with no such asset: the lookup state
                                // is cleared and the dialog removal is posted, so it happens after
                                // this prepare call returns rather than during it.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                        }
                                    });
                            }
                        }
                        else
                        {
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[]{uItem.uri});
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    });

                break;
            }
        }
	}

    /**
     * True while the track-info dialog should be showing; saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Given an item URI; false for null or for the URI stored in lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Requests a LOAD of this screen's playlist file with a maximum age; the result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the list
     * from resources instead.
     */
    private void startPlaylistLoad(long freshnessMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628598438_95614c9d4b_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMilliseconds);
        startService(intent);

    }

    /**
     * The lookup is over (Shoutcastradio_1628598438_95614c9d4b_TrackInfoCallback, Shoutcastradio_1628598438_95614c9d4b_ShowTrackInfoTask): no task runs any more.
     */
    void hideTrackInfoProgress()
    {
        trackInfoTask = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * No item waits for its info any more.
     */
    void resetTrackInfoState()
    {
        pendingItem = null;
    }

    /**
     * Ends a stream lookup: the task and pending item are cleared right away, and the dialog
     * switch runs through the handler. showingTrackInfo is set before showDialog because
     * onPrepareDialog fills the info dialog only when it is true.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(STREAM_TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Streams have no artist, album or year, so those are blanked and their sections hidden; the
     * description comes from the item. Real info adds the song title and a stats block, while null
     * or the shared StreamInfo.empty() instance, compared by identity, gives the title alone.
     */
    private void applyStreamInfo(AudioItem item, StreamInfo info)
    {
        if ((info != null) && (info != StreamInfo.empty()))
        {
            String newLine = System.getProperty("line.separator");
            // Item title Station with song title Tune gives Station, a blank line, then Tune; an
            // empty song title leaves Station alone.
            trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + newLine + newLine + info.getSongTitle()) : item.title;
            // One line each: online when status is non-zero and offline otherwise, then current
            // and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Moves a freshly delivered playlist into the service without losing the service's place. With
     * no service playlist the new list is handed over directly; a service holding a different
     * playlist is left untouched. Otherwise the playback state is copied, the current index
     * carried over when needed, and the new list handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is kept when it still points at the item being played;
                    // otherwise that item is looked up in the new list, first as an item and then
                    // by URI. If it sits at 5 in the new list, 5 is used; not found gives -1 and
                    // leaves the new list's index as it is.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when a cache service exists, the path is non-empty and the file at the service's
     * cache path exists; CacheSyncTask calls it from its worker thread, keeping the disk check off
     * the UI thread.
     */
    private boolean isCachedFile(AudioCacheService cacheService, String path)
    {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or parks the request until
     * onCreateOptionsMenu finds the item.
     */
    private void startProgressAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        }
        else
            progressActionPending = true;
    }

    private void stopProgressAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActionPending = false;
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * setCurrentPlaylist slot, which is set before the service starts.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628598438_95614c9d4b_playlist.json");
        Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets the local current index first, so the service receives the list already pointing at the
     * row. Playback starts only when the adapter yields an item for the row and a service is set.
     */
    private void playTrack(int which)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(which);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(which) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", which);
            startService(intent);

            // Forces updatePlayerState to rewrite the title for the new track.
            trackTitleView = null;

            // If the service is not connected it is bound with the same PLAY intent and
            // updatePlayerState runs on connection; otherwise the controls are refreshed now.
            if (!serviceConnected)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlayerState();
        }
    }

    /**
     * Refreshes the controls from the service, but only while it plays this screen's playlist.
     * Elapsed time shows 0:00 without a current track or with position -1.
     */
    private void updatePlayerState()
    {
        if ((audioService != null) && (isPlaylistCurrent()))
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is set only when trackTitleView is null, after onStop or playTrack
                // cleared it, so now-playing text from AudioServiceReceiver is not overwritten on
                // every refresh.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setElapsedText(TimeFormatter.format(position));
                }
                else
                {
                    setElapsedText("0:00");
                }

                // Any earlier tick is removed before a new one is posted, so only one one-second
                // chain runs.
                if ((audioService.isPlaying()) && (currentTimeView != null))
                {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setElapsedText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stopping leaves the time view visible even if the blink had just hidden it.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the controls to the start on Stopped: seek bar at 0 and 0:00 elapsed.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setElapsedText("0:00");
    }

    /**
     * Builds "title (album, artist, year)" using only the parts present, for example "Song (Album,
     * Artist)". Remote items get their URI appended. Without a title the URI alone is used. A
     * non-empty result is wrapped in the listening-to string; an empty one is returned as it is.
     */
    private String describe(AudioItem item)
    {
        String trackDescription = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            if ((hasAlbum) || (hasArtist) || (hasYear))
            {
                if (hasAlbum)
                {
                    trackDescription = item.title + " (" + album;
                    if (hasArtist)
                        trackDescription += ", " + artist;
                    if (hasYear)
                        trackDescription += ", " + year;
                }
                else if (hasArtist)
                {
                    trackDescription = item.title + " (" + artist;
                    if (hasYear)
                        trackDescription += ", " + year;
                }
                else if (hasYear)
                {
                    trackDescription = item.title + " (" + year;
                }
                // Closes the parenthesis opened by whichever branch ran; title Song with only year
                // 1999 gives Song (1999).
                trackDescription += ")";
            }
            else
                trackDescription = item.title;

            // Remote items add their URI after a space.
            if (item.isRemote())
            {
                if (trackDescription.length() > 0)
                    trackDescription += " ";
                trackDescription += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            trackDescription = item.uri;

        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

	/**
	 * One progress tick: reads the position from the service, updates seek bar and elapsed time,
	 * and schedules the next tick one second later only while the service is playing, so the chain
	 * stops by itself on pause or stop. It reposts on the seek bar when present, else on the time
	 * view.
	 */
	private Runnable progressRunnable = new Runnable()
	{
        @Override
        public void run()
        {
			if (audioService != null)
			{
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setElapsedText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
			}
		}
	};

	// Toggles the elapsed time view while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the elapsed-time view between visible and invisible; the tick rate
		// belongs to BlinkTimer.
		@Override
		public void run() {
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Background reconciliation of cache entries for every playlist row. It corrects cached flags
	 * against files on disk, re-queues queued downloads when connected, and rewrites playing
	 * states to match the player. It returns whether any entry changed, and onPostExecute then
	 * redraws the list on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Shoutcastradio_1628598438_95614c9d4b activity;

        @Override
        protected Boolean doInBackground(Object... objects) {
            boolean changed = false;

            // Both references are read once, so a change made on the UI thread does not switch
            // lists part way through the loop.
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            if ((currentPlaylist != null) && (cacheService != null))
            {
                // Queued downloads are resumed only when NetworkState reports a connection.
                boolean hasCellularData = NetworkState.isConnected();

                final AudioService player = activity.audioService;
                if (player != null)
                {
                    boolean playingPlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());

                    // When the service plays another list, isCurrentItem is tested against the
                    // AudioItem.empty() placeholder instead of a playing item.
                    AudioItem audioItem = ((playingPlaylist) ? player.getCurrentItem() : AudioItem.empty());

                    int count = currentPlaylist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(audioItem);

                            // Only rows that already have a cache entry are checked against disk
                            // and queue state.
                            if (cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                // A cached flag survives only with an existing local file. A
                                // DOWNLOADED entry becomes cached under the same condition and is
                                // reset to NONE otherwise.
                                if (cacheItem.cached)
                                {
                                    if (!activity.isCachedFile(cacheService, cacheItem.fileName))
                                    {
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.isCachedFile(cacheService, cacheItem.fileName))
                                    {
                                        cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are handed back to the download queue, but only
                                // for downloadable non-live items.
                                if ((hasCellularData) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                    {
                                        cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A row marked playing or streaming that is not the service's
                                    // current item on this list is reset to STOPPED.
                                    if ((!playingPlaylist) || (!isCurrentItem))
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row receives the player's real state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // the entry as it is.
                            if ((playingPlaylist) && (isCurrentItem))
                            {
                                if (player.isPlaying())
                                {
                                    cacheService.setState(uri, player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (player.isPaused())
                                {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a set player only the disk checks run; playback states are left
                    // alone.
                    int count = currentPlaylist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    if (!activity.isCachedFile(cacheService, cacheItem.fileName))
                                    {
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.isCachedFile(cacheService, cacheItem.fileName))
                                    {
                                        cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Redraws only for a task that finished uncancelled and changed something, and only while
         * the list view exists.
         */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies service broadcasts to the controls; every action is ignored while the service plays
     * another screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if (!isPlaylistCurrent())
				return;

			if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action))
			{
                String playbackState = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

				// The state extra must name an AudioService.PlaybackState value, since valueOf
				// throws on anything else. Playing and Preparing show pause and stop the blink,
				// Paused shows play and blinks, Stopped resets progress and shows play.
				switch (AudioService.PlaybackState.valueOf(playbackState))
				{
					case Playing:
						updatePlayerState();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();

						// On Stopped the title is blanked unless it already shows the no_track
						// text.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;
						
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
						
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayButtons(true);
						stopBlinking();

						if (seekBar != null)
						    seekBar.setProgress(0);
                        setElapsedText("0:00");
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change, so each row can reflect the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action))
			{
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);

                    setElapsedText(TimeFormatter.format(position));
                }
			}
			else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String description = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. A non-empty text arriving while the service is
				// stopped is blanked, but shown as sent when the current title is null or already
				// the no_track text.
				if ((description == null) || (description.length() == 0))
				{
                    description = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && (!statusText.equals(getString(R.string.no_track))))
				{
                    description = "";
                }

				setTrackTitle(description);
			}
			else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action))
			{
                // Errors replace the title text; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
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

            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces playlist with the saved
     * repeat and shuffle modes, is synced into the service and bound to the list. A failed load
     * falls back to expanding from resources, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when a service is set and holds
                // either no playlist or the same playlist as the old local one. A service playing
                // another screen's list gives false, so that list is not displaced.
                boolean updateService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));

                // REPEAT_MODE defaults to OFF and must be a RepeatMode name. defaultShuffleMode
                // runs before the assignment below, so its fallback reads the old local playlist.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(preferences().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = defaultShuffleMode();
                Playlist newList = Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before setupList, so a service that keeps playing has its position
                    // carried into the new list first.
                    syncServicePlaylist(playlist);

                    setupList();

                    // A loaded list is saved straight back through the manager; the expanded
                    // branch skips this because expandPlaylist already asked for a save after
                    // expanding.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerState();

                    if ((audioService != null) && (isPlaylistCurrent()))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list: the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(preferences().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = defaultShuffleMode();
                Playlist newList = Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.getCurrentPlaylist();

                // Same replacement as for a loaded list, without the save and the player-state
                // refresh.
                if (newList != null)
                {
                    playlist = newList;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupList();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a list arrived, so the spinner started by expandPlaylist
                // ends here.
                stopProgressAction();
            }
            else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628598438_95614c9d4b.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must name a PlaylistStatus; only ERROR_EXPANDING is acted
                    // on, since it ends the spinner expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    /**
     * Row tap from the adapter. Negative positions, such as RecyclerView.NO_POSITION, are ignored;
     * otherwise the row plays and a play event is logged.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628598438_95614c9d4b");

    }
}
