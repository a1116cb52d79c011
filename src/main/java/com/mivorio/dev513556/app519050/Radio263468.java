/*
 * Shows an audio playlist of station tracks and live streams in a RecyclerView and drives playback
 * through a bound AudioService, while a bound AudioCacheService tracks downloads. The playlist
 * comes either straight from resource arrays or from a playlist manager service that loads,
 * expands and saves it and reports back by local broadcast. The player and the ringtone service
 * are also heard through local broadcasts, and all receivers and both bindings live from onStart
 * to onStop. The playlist, the service references and any pending dialog or permission request sit
 * in fields that binding callbacks, receivers, a background cache-refresh task and the menus all
 * read and write. Track info is fetched by background tasks into a managed dialog, and each row's
 * context menu encodes the action in the group id and the row in the item id.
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

public class Radio263468 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Reconciles the cache service's entries for every playlist item with the files on disk and,
   * when the player is bound, with what the player is doing, all on a background thread.
   * doInBackground returns true when any entry changed, and onPostExecute then redraws the list.
   * cacheConnection creates and starts a new instance each time the cache service connects,
   * because an AsyncTask runs only once, and onStop cancels it.
   */
  final class CacheRefreshTask
  extends AsyncTask<Void, Void, Boolean> {
    /**
     * Set by cacheConnection right after construction and before execute(); doInBackground reads
     * the activity's playlist, audioCacheService and audioService through it, so it must be
     * assigned first.
     */
    Radio263468 activity;
    @Override
    protected void onPostExecute(Boolean changedCacheItems) {
      // After onStop has cancelled the task the adapter is left alone, even if doInBackground had
      // already finished.
      if (isCancelled()) return;
      // Without a recycler view there is nothing to redraw; with one, the whole list is redrawn
      // because the task does not record which items changed.
      if (changedCacheItems && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
    }
    @Override
    protected void onCancelled() {
    }
    @Override
    protected Boolean doInBackground(Void... params) {
      boolean changed = false;
      // Each activity field is read once into a local, so the loop keeps using one playlist and
      // one cache service even if the UI thread replaces the fields while it runs.
      final Playlist currentPlaylist = activity.playlist;
      final AudioCacheService cacheService = activity.audioCacheService;
      if (currentPlaylist != null && cacheService != null) {
        // Read once per run: queued downloads below start only if the device was on wifi when the
        // task began.
        boolean isWifi = NetworkState.isWifi();
        final AudioService service = activity.audioService;
        // With a bound player the loop also syncs the playing, streaming, paused and stopped
        // states; the else branch repeats only the file checks.
        if (service != null) {
          // See if the service is playing this playlist
          // If it is, get the currently playing track item for later testing
          boolean playingThisTracklist = currentPlaylist.isSamePlaylist(service.getPlaylist());
          // When the player holds some other playlist, the empty item stands in for the current
          // one, and playingThisTracklist being false makes the clean-up below treat every item as
          // not current.
          AudioItem currentItem = playingThisTracklist? service.getCurrentItem(): AudioItem.empty();
          int count = currentPlaylist.size();
          // count is taken once, so items added during the run are not visited, and a cancel stops
          // the loop at the next item.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i); if (item == null) continue;
            String uri = item.uri;
            boolean isCurrentTrack = item.matches(currentItem);
            // Items the cache service has never seen skip the file checks but can still get a
            // playback state further down.
            if (cacheService.contains(uri)) {
              CacheItem cacheItem = cacheService.getCacheItem(uri);
              // An entry flagged as cached whose file no longer exists loses the flag; one whose
              // file is still there is left as it is and does not count as a change.
              if (cacheItem.cached) {
                boolean localFileExists = activity.cachedFileExists(cacheService, cacheItem.fileName);
                if (!localFileExists) {
                  cacheService.setCached(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean localFileExists = activity.cachedFileExists(cacheService, cacheItem.fileName);
                if (localFileExists) {
                  cacheService.setCached(uri, true);
                } else {
                  cacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              // Start queued downloads when allowed
              CacheItem.CacheState cacheState = cacheItem.state;
              // A queued item is handed to the download queue only on wifi, and only if it can be
              // downloaded and is not a live stream; off wifi it stays QUEUED until a later run.
              if (isWifi && cacheState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  cacheService.queueDownload(item.uri);
                }
              } else if (
                (cacheState == CacheItem.CacheState.PLAYING ||
                cacheState == CacheItem.CacheState.STREAMING) &&
                (!playingThisTracklist || !isCurrentTrack)
              ) {
                // This is playing but shouldn't be
                cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                // For example, an item left marked STREAMING while the player has moved to another
                // track or another playlist is set to STOPPED, so its row no longer looks active.
                changed = true;
              }
            }
            // Update playing and paused items
            if (playingThisTracklist && isCurrentTrack) {
              if (service.isPlaying()) {
                if (service.isStreaming()) {
                  cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                } else {
                  cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                }
              } else if (service.isPaused()) {
                cacheService.setState(uri, CacheItem.CacheState.PAUSED);
              } else {
                // Neither playing nor paused: the entry is left alone and this item does not set
                // changed.
                continue;
              }
              changed = true;
            }
          }
        } else {
          // Same file checks as in the branch above, without any playback-state handling.
          int count = currentPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i); if (item == null) continue;
            String uri = item.uri;
            if (cacheService.contains(uri)) {
              CacheItem cacheItem = cacheService.getCacheItem(uri);
              if (cacheItem.cached) {
                boolean localFileExists = activity.cachedFileExists(cacheService, cacheItem.fileName);
                if (!localFileExists) {
                  cacheService.setCached(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean localFileExists = activity.cachedFileExists(cacheService, cacheItem.fileName);
                if (localFileExists) {
                  cacheService.setCached(uri, true);
                } else {
                  cacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      // true makes onPostExecute call notifyDataSetChanged on the list adapter.
      return changed;
    }
  }

  // Request codes for requesting permission to copy a file to set as ringtone
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
  /**
   * These three codes serve twice: as context-menu group ids for the ringtone, notification and
   * alarm entries, and as request codes for the storage permission, so onContextItemSelected and
   * onRequestPermissionsResult switch on the same values.
   */
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

  /**
   * Group id of the track info entry; it must differ from 1 to 4 and from 11 to 19, which
   * onContextItemSelected also reads as group ids.
   */
  private static final int CONTEXT_MENU_PROPERTIES_GROUP_ID = 6;

  /**
   * Request code for the system write-settings screen; onActivityResult matches it and then
   * resumes the pending ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Ids for showDialog, onCreateDialog and onPrepareDialog. TrackInfoLoadedCallback uses the
   * literals 2 and 3 for these two, so the values cannot change on their own.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static boolean initialized = true;

  /**
   * Index passed to StationNames.getName when share text needs the station's name; -1 until
   * onCreate replaces it with the default index.
   */
  int fallbackIconRes = -1;

  /**
   * pendingRequestCode and pendingTrackIndex carry a ringtone, notification or alarm request
   * across the write-settings screen and the permission prompt; -1 means nothing is pending, and
   * each path that ends the request resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private boolean playlistExpandable;
  private boolean autoPlayFirst;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;  // at start, wait for menu to be created
  /**
   * Set only for an expandable playlist; onCreateOptionsMenu keeps the refresh item only then.
   * Saved in the instance state bundle.
   */
  private boolean needRefreshAction;
  /**
   * Saved in the bundle so a recreated activity shows the info dialog again; the dialog's OK and
   * cancel handlers clear it.
   */
  boolean showingTrackInfo;

  private AudioService audioService;
  private TrackInfoHolder cacheCallback;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private String statusText;
  private int toolbarColor;
  private CacheRefreshTask cacheRefreshTask;
  /**
   * Item whose info the progress dialog is loading. It is saved as a parcelable so that after
   * recreation onPrepareDialog starts the lookup again; null means nothing is being looked up.
   */
  private AudioItem pendingItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri that isNewHtml compares with; set by StreamInfoListener.onError and saved in the bundle.
   * volatile makes a write from another thread visible to the UI thread.
   */
  volatile String lastHtml;

  /**
   * Replaced in onStart by the value from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private Playlist playlist;
  private int iconColor = -536870913;
  private int accentColor = -536870913;
  private boolean serviceBound = false;
  /**
   * Together with serviceBound it keeps onStart from binding twice; onStop unbinds when either
   * flag is set and clears both.
   */
  private boolean serviceBinding = false;  // because bindService() is async
  /**
   * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled decide which entries
   * onCreateContextMenu adds and are checked again in onContextItemSelected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  private boolean blinkOn = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;  // start as invalid
  /**
   * Track index from the launching intent's AutoPlayTrack extra; consumed by onServiceConnected or
   * refreshList, whichever first has both the playlist and the service, and reset to -1 there.
   */
  private int autoPlayTrack = -1;
  private Toast toast = null;
  /**
   * Binding callback for the player. On connect it takes the service instance, redraws the
   * now-playing area and settles whose playlist wins: the service's copy if it holds the same
   * playlist, the local one if the service has none.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder hands out the service through serviceRef; the later steps check audioService
      // for null before using it.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;

      // Set up initial state for the new service
      updateNowPlaying();

      // Blink the time while the current track is paused
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) { blinker.start(); }
      }

      // Get the service's current playlist, or if none, set the service's playlist to the local playlist
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service holds a different non-empty playlist, neither side changes here; a
        // requested autoplay below goes through playTrack, which hands this playlist to the
        // service.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Adopting the service's object keeps the list's current index and playback state in
            // step with what is playing.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            RecyclerView recyclerView = Radio263468.this.recyclerView;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Play the appropriate track if requested
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }
  
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value.
      serviceBound = false;
    }
  };
  
  /**
   * Where the user lets go of the seek bar, the same share of the track is played from.
   */
  private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
    @Override
    AudioService getAudioService() {
      // Returning null while the player is on another playlist keeps this seek bar from moving
      // that playback.
      return isPlayingThisPlaylist() ? audioService : null;
    }
  };

  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  /**
   * Binding callback for the cache service: it selects the shared cache file, merges this
   * station's own file into it and only then starts the refresh task, so the task sees the merged
   * entries.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.mergeCache("Radio263468_cache.dat");
      cacheRefreshTask = new CacheRefreshTask();
      cacheRefreshTask.activity = Radio263468.this;
      cacheRefreshTask.execute();
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheCallback = null;
    }
  };

  /**
   * Each tick flips the time view's visibility. blinkOn is flipped after use, so starting from
   * false the first tick hides the time and the next shows it; onStop and the playing and stopped
   * states stop it and set the view visible again.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView == null) return;
      currentTimeView.setVisibility(blinkOn? View.VISIBLE: View.INVISIBLE);
      blinkOn = !blinkOn;
    }
  });

  @Override
  public String[] getParentClassNamesArray() {
    // Class names come from a string-array resource; the base class reads them through this
    // override.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability is decided by the shared static checker for the "material" key.
    return activityChecker.isReachable(this, "material");
  }

  private static MivorioActivity.ParentChecker activityChecker = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio263468_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Redraws the seek bar and time once and reschedules itself every 1000 ms while the service
   * reports playing, so the chain ends by itself on pause or stop. A position of -1 means the
   * player is not ready and shows 0:00. It posts on the seek bar when one is known, otherwise on
   * the time view.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) return;
      if (seekBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {  // indicate that we're preparing
          seekBar.setProgress(position);
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {  // update again in 1 second
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {  // update again in 1 second
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Builds the controls and the list, restores dialog and title state from the bundle, then gets
   * the playlist by one of three routes and finally applies theme colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio263468_activity_title);

    // The controls layout is inflated into the stub. setInflatedId(View.NO_ID) lets the inflated
    // root keep the id from its own layout, and onToolbarSwatchReady later looks the controls up
    // by R.id.music_controls as a LinearLayout.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) { controlsStub.setVisibility(View.GONE); }
    }
    // Button references are cached; updatePlayPauseButtons looks them up again if they are still
    // null.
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
    // The listener is attached once here; the seekBar field itself is looked up in onStart and
    // cleared in onStop.
    SeekBar seekBarView = (SeekBar)findViewById(R.id.seekbar);
    if (seekBarView != null) {
      seekBarView.setOnSeekBarChangeListener(seekListener);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so it
    // can skip relayout of the view itself.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (fallbackIconRes == -1) { fallbackIconRes = StationNames.getDefaultIndex(this); }

    boolean restoringTrackInfo;
    // The bundle brings back the info dialog's content, the status text and the refresh flags. A
    // saved pendingItem also counts as restoring, which affects the playlist age limit below.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) { restoringTrackInfo = true; }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) { setTitleText(statusText); }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    // Extras are read only on a fresh start, so a recreated activity does not autoplay again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;

    // Three routes to a playlist. With the manager idle and an expandable track list, the manager
    // is asked to load the saved copy. With the manager idle and nothing to expand, the playlist
    // is built from the resource arrays and shown at once. With the manager busy, nothing new
    // starts and its result arrives through PlaylistManagerReceiver, registered in onStart.
    if (!Radio263468_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio263468_track_types, R.array.Radio263468_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAgeMillis = 0;
        // 86400000 ms is 24 × 60 × 60 × 1000. While track info is shown or being restored the
        // limit stays 0 instead.
        if (!showingTrackInfo && !restoringTrackInfo) {
          maxAgeMillis = 86400000;  // 24 hours
        }
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same name and settings as the seed playlist built in expandPlaylist.
        builder.name = "Radio263468/radio_playlist_70";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
          this, R.array.Radio263468_track_files, R.array.Radio263468_track_titles,
          R.array.Radio263468_track_descriptions, R.array.Radio263468_track_types
        );
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the saved PLAYLIST_MODE preference via getPlaylistMode; repeat starts
        // OFF here.
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        refreshList();
      }
    } else {
      // On recreation the bundle's playlistExpandable and needRefreshAction are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio263468_track_types, R.array.Radio263468_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The menu does not exist yet, so showRefreshAction only sets startProgressWhenReady and
      // onCreateOptionsMenu starts the spinner.
      if (Radio263468_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys then change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // getRotation gives one of the Surface rotation constants.
    if (display != null) lastRotation = display.getRotation();

    // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady calls
    // it again with its own fallback.
    applyThemeColors(-1);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // The share item is pinned as an action with its icon; the refresh item is kept only when
    // needRefreshAction is set.
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareActionEnabled) {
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
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      // refreshMenuItem is set now, so a spinner requested before the menu existed is expanded and
      // startProgressWhenReady cleared.
      if (startProgressWhenReady) { showRefreshAction(); }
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Cases that leave handled false, such as the shuffle ones, still pass the item on to
    // super.onOptionsItemSelected.
    boolean handled = false;
    int itemId = item.getItemId();
    switch (itemId) {
      // Toggles play- and loop- modes
      case R.id.shuffle_mode_off: {
        // A null text means no toast.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
  
      // Repeat changes apply only when a playlist exists; otherwise the item goes to super.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }

      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
  
      case R.id.refresh: {
        // The scroll position is saved first so refreshList can restore it when the expanded
        // playlist arrives.
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio263468");
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          // The stop is sent as an intent to the service class rather than as a direct call.
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }

      case R.id.share: {
        // Share text comes from the service's now-playing text when it has a track, otherwise from
        // the local current item, otherwise from the station name.
        String textToShare = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          // The service's text is used unless it is empty or equals the no_track string; a remote
          // current item then appends a space and its uri.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            textToShare = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (textToShare.length() > 0) { textToShare += " "; }
            textToShare += currentItem.uri;
          }
        } else {
          // A current index of -1 means the local playlist has no current track.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            textToShare = getNowPlayingText(currentItem);
          }
        }
        if (textToShare.length() == 0) {
          textToShare = getString(R.string.listening_to, StationNames.getName(this, fallbackIconRes));
        }
  
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        startActivity(shareIntent);
        handled = true;
        break;
      }

    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onToolbarSwatchReady(int resolvedToolbarColor, int fallbackToolbarColor) {
    // -1 means no swatch color was resolved; the control bar then keeps its background and only
    // the icon colors are redone.
    if (resolvedToolbarColor != -1) {
      toolbarColor = resolvedToolbarColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(fallbackToolbarColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    final Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The view is kept in trackInfoView so onPrepareDialog can fill it each time the dialog is
        // shown.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
              // Clearing the flag keeps a later recreation from showing the dialog again.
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
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface iface) {
            // Cancelling the progress dialog stops the lookup, forgets the item and removes the
            // dialog, so the next showDialog builds a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs on every showDialog call and when the platform shows a managed dialog again after
    // recreation, which is why loading starts here rather than where the dialog is requested.
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
      TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        // A null or empty title falls back to track_has_no_title.
        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle: getString(R.string.track_has_no_title));
      }
      int textVisibility;
      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
      // Artist, album, year, trackInfoShoutcast and description each have a heading, a divider and
      // a text; all three are shown when the string is non-empty and set to GONE otherwise.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        textVisibility = View.VISIBLE;
        if (heading != null) heading.setVisibility(textVisibility);
        if (line != null) line.setVisibility(textVisibility);
        if (text != null) {
          text.setText(trackInfoArtist);
          text.setVisibility(textVisibility);
        }
      } else {
        textVisibility = View.GONE;
        if (heading != null) heading.setVisibility(textVisibility);
        if (line != null) line.setVisibility(textVisibility);
        if (text != null) {
          text.setVisibility(textVisibility);
        }
      }
      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      text = (TextView)trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        textVisibility = View.VISIBLE;
        if (heading != null) heading.setVisibility(textVisibility);
        if (line != null) line.setVisibility(textVisibility);
        if (text != null) {
          text.setText(trackInfoAlbum);
          text.setVisibility(textVisibility);
        }
      } else {
        textVisibility = View.GONE;
        if (heading != null) heading.setVisibility(textVisibility);
        if (line != null) line.setVisibility(textVisibility);
        if (text != null) {
          text.setVisibility(textVisibility);
        }
      }
      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      text = (TextView)trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        textVisibility = View.VISIBLE;
        if (heading != null) heading.setVisibility(textVisibility);
        if (line != null) line.setVisibility(textVisibility);
        if (text != null) {
          text.setText(trackInfoYear);
          text.setVisibility(textVisibility);
        }
      } else {
        textVisibility = View.GONE;
        if (heading != null) heading.setVisibility(textVisibility);
        if (line != null) line.setVisibility(textVisibility);
        if (text != null) {
          text.setVisibility(textVisibility);
        }
      }
      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        textVisibility = View.VISIBLE;
        if (heading != null) heading.setVisibility(textVisibility);
        if (line != null) line.setVisibility(textVisibility);
        if (text != null) {
          text.setText(trackInfoShoutcast);
          text.setVisibility(textVisibility);
        }
      } else {
        textVisibility = View.GONE;
        if (heading != null) heading.setVisibility(textVisibility);
        if (line != null) line.setVisibility(textVisibility);
        if (text != null) {
          text.setVisibility(textVisibility);
        }
      }
      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      text = (TextView)trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        textVisibility = View.VISIBLE;
        if (heading != null) heading.setVisibility(textVisibility);
        if (line != null) line.setVisibility(textVisibility);
        if (text != null) {
          text.setText(trackInfoDescription);
          text.setVisibility(textVisibility);
          // The scroll is posted because the new text is not laid out yet, and a ScrollView clamps
          // scrollTo to its current content height.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
        textVisibility = View.GONE;
        if (heading != null) heading.setVisibility(textVisibility);
        if (line != null) line.setVisibility(textVisibility);
        if (text != null) {
          text.setVisibility(textVisibility);
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // A restored progress dialog with nothing to load is removed; the removal is posted so it
      // runs after the current show has finished.
      if (pendingItem == null) {
        if (handler != null) { handler.post(new Runnable(){
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }); }
      } else if (pendingItem.type.isLiveStream()) {
        // A live stream is fetched only when its uri differs from lastHtml; otherwise the dialog
        // opens at once with StreamInfo.empty(), showing just the title and description.
        if (isNewHtml(pendingItem.uri)) {
          final AudioItem myitem = pendingItem;
          pendingItem = myitem;
          StreamInfoTask.DownloadListener callback = new StreamInfoListener(this, myitem);
          StreamInfoTask task = new StreamInfoTask(callback);
          // Stored so that cancelling the progress dialog can cancel this task.
          trackInfoTask = task;
          task.execute(myitem.uri);
        } else {
          // The stream info is unchanged so just show the info box
          showTrackInfo(pendingItem, StreamInfo.empty());
        }
      } else {
        final AudioItem myitem = pendingItem;
        pendingItem = myitem;
        TrackInfoCallback callback = new TrackInfoLoadedCallback(this, myitem);
        // A file in the app's assets is read through an AssetFileDescriptor; any other item goes
        // to RemoteTrackInfoTask by uri.
        if (myitem.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(callback);
          trackInfoTask = task;
          try {
            // For example, folder "music" and uri "a.mp3" open "music/a.mp3", while a null or
            // empty folder opens "a.mp3". Without a playlist the default folder is used.
            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
            AssetFileDescriptor afd = getAssets().openFd(
              (folder != null && !"".equals(folder))?
              folder + "/" + myitem.uri:
              myitem.uri
            );
            task.execute(afd);
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null) { handler.post(new ShowEmptyTrackInfoRunnable(this, myitem)); }
          }
        } else {
          RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
          trackInfoTask = task;
          task.execute(myitem.uri);
        }
      }
    }
  }

  /**
   * Example: with lastHtml "x", uri "x" gives false and uri "y" gives true; a null uri gives false
   * whatever lastHtml holds.
   */
  private boolean isNewHtml(String fullUri) {
    if (fullUri == null) return false;
    return !fullUri.equals(lastHtml);
  }

  /**
   * False with no service or with a null or empty file name; otherwise the cache service supplies
   * the path and the file's presence decides.
   */
  private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
      && new File(cacheService.getCachePath(fileName)).exists();
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * With -1 the icon color comes from the toolbar theme's text color when that theme attribute is
   * set; any other value is used directly. The accent color starts from the icon color and takes
   * the theme accent when the theme exists. Play, pause, stop, title and time are then tinted with
   * the icon color.
   */
  private void applyThemeColors(int fallbackToolbarColor) {
    if (fallbackToolbarColor == -1) {
      int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbar_theme != 0) {
        this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
      }
    } else {
      this.iconColor = fallbackToolbarColor;
    }
    this.accentColor = this.iconColor;
    int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbar_theme != 0) {
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbar_theme), iconColor);
    }
    // Paint themed icons
    ImageView imageView;
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) { imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) { imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) { textView.setTextColor(iconColor); }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) { textView.setTextColor(iconColor); }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) { imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
  }

  /**
   * Starts the playlist manager's EXPAND action. The manager first gets a seed playlist carrying
   * the name, source, shuffle, repeat and owner; the intent adds the resource array ids to expand
   * from and the JSON file to save into. The result comes back to PlaylistManagerReceiver as
   * PLAYLIST_EXPANDED or ERROR, which hides the spinner started here.
   */
  private void expandPlaylist() {
    Intent svc = new Intent(
      "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio263468_PlaylistManager.class
    );
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio263468/radio_playlist_70";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio263468_PlaylistManager.setCurrentPlaylist(builder.build());
    svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263468_track_files);
    svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263468_track_titles);
    svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263468_track_descriptions);
    svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263468_track_types);
    svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263468_playlist.json");
    svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(svc);
    showRefreshAction();
  }

  /**
   * Before onCreateOptionsMenu has run there is no item, so the request is stored in
   * startProgressWhenReady and honored when the menu is built.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Also drops any stored request, so a menu built later starts without a spinner.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis as
   * MAX_AGE_MILLISECS. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
   * latter leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent svc = new Intent(
      "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.action.LOAD", null,
      this, Radio263468_PlaylistManager.class
    );
    svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263468_playlist.json");
    svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(svc);
  }

  /**
   * Playing is displayed only when the service plays this playlist, so playback of another list
   * shows the play button. Once both buttons are found, exactly one of them is visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean displayIsPlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (displayIsPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (displayIsPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Acts only while the service plays this playlist. The title is written only when titleView is
   * still null, which playTrack arranges by clearing it, so other updates leave titles set by
   * broadcasts alone.
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (titleView == null) {
          setTitleText(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        String timeText;
        if (position == -1) {
          timeText = "0:00";
        } else {
          timeText = TimeFormatter.format(position);
        }
        setTimeText(timeText);
        // Removing the callback first keeps two update chains from running side by side.
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      // Button state follows the service even when it has no current track.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private boolean isPlayingThisPlaylist() {
    // false without a service or a playlist; otherwise isSamePlaylist decides.
    if (audioService == null || playlist == null) return false;
    return playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void setTitleText(String title) {
    // statusText is saved in the bundle and compared with no_track by the broadcast handler.
    this.statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setTimeText(String timeCode) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeCode);
    }
  }

  /**
   * Shows a confirm dialog; OK opens the system write-settings screen for this package with
   * REQUEST_WRITE_SETTINGS, and onActivityResult continues through setAsWithPermission with the
   * saved code and index. Cancel, back or any other button clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
          default: {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
    return;
  }

  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from API 23; before that this check returns true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * With storage permission granted, the matching type is set at once and the pending request
   * cleared. Otherwise the system prompt is shown, after an explanation dialog when the platform
   * asks for one; the answer arrives in onRequestPermissionsResult, which uses the same code to
   * choose the type.
   */
  private void setAsWithPermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission == PackageManager.PERMISSION_GRANTED) {
      switch (requestCode) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
        }
        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
        }
        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
        }
      }
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    } else {  // Ask for permission
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode, equal to requestCode at this point, becomes the permission
                // request code.
                ActivityCompat.requestPermissions(
                  Radio263468.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode
                );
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
        ActivityCompat.requestPermissions(
          this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode
        );
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code says which sound type was asked for and the track index comes from
    // pendingTrackIndex; a denied or empty result sets nothing.
    switch (requestCode) {
      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // The pending request is cleared after any result, including codes passed on to super.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          // Both pending values must still be set; a cancel in between leaves nothing to resume.
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setAsWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Checks run in order: external storage mounted, playlist present, index valid, not a live
   * stream, and for TYPE_RINGTONE a phone radio. Each failure shows its own toast. On success
   * SetRingtoneService gets the item, the playlist folder and the type.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    if (!isExternalStorageMounted()) {
      String typeText = getRingtoneTypeName(ringtoneType);
      String errorText = getString(R.string.unable_to_set_no_external_storage, typeText);
      Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex): null;
      if (item != null) {
        if (item.type.isLiveStream()) {
          String typeText = getRingtoneTypeName(ringtoneType);
          String errorText = getString(R.string.unable_to_set_live_stream, typeText);
          Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent svc = new Intent(this, SetRingtoneService.class);
          svc.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
          svc.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          svc.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(svc);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private boolean isPhoneAvailable() {
    TelephonyManager ts = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as available; otherwise PHONE_TYPE_NONE means no phone.
    return ts == null? true: ts.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  private String getRingtoneTypeName(int ringtoneType) {
    final int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: { resId = R.string.ringtone; break; }
      case RingtoneManager.TYPE_NOTIFICATION: { resId = R.string.notification_sound; break; }
      case RingtoneManager.TYPE_ALARM: { resId = R.string.alarm_sound; break; }
      // Only the three RingtoneManager types used in this class are accepted; any other value
      // throws IllegalArgumentException.
      default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }
  /**
   * One listener serves both buttons; its which argument tells BUTTON_POSITIVE from
   * BUTTON_NEGATIVE.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, listener)
    .setNegativeButton(android.R.string.cancel, listener)
    .setOnCancelListener(cancelListener)
    .create()
    .show();
  }

  /**
   * Marks the track current; then, if the adapter has an item there and a service is known, gives
   * the service this playlist and sends PLAY with the index. If the binding is gone the service is
   * bound again and onServiceConnected redraws; otherwise the redraw happens right away.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    RecyclerView recyclerView = Radio263468.this.recyclerView;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item is read from the adapter, which refreshList points at the same playlist.
    AudioItem item = adapter != null? (AudioItem)adapter.getItem(trackIndex): null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
      startService(svcIntent);

      // Clearing titleView lets the next updateNowPlaying write the new track's title.
      titleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view == null) return;
    switch (view.getId()) {
      case R.id.play: {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist index 0 is sent.
          int trackIndex = playlist != null? playlist.getCurrentIndex(): 0;
          svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
          svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
          startService(svcIntent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio263468");
        }
        break;
      }
      case R.id.pause: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case R.id.prev: {
        // When this playlist is playing the service moves; otherwise only the local cursor moves
        // and the list is redrawn to show it.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView recyclerView = Radio263468.this.recyclerView;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      case R.id.next: {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView recyclerView = Radio263468.this.recyclerView;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      case R.id.indicator_shuffle: {
        // The current mode comes from preferences first, as in getPlaylistMode, and the toggle
        // writes the new one back there.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      }
      case R.id.indicator_repeat: {
        // Cycle: OFF → ONE_TRACK → ALL_TRACKS → OFF, each with its own toast. A missing playlist
        // or mode counts as OFF.
        Playlist.RepeatMode loopMode = playlist != null && playlist.repeatMode != null
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (loopMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
          }
        }
        break;
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // onStop clears seekBar, so each start looks it up again.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    // Binding is asynchronous, so serviceBinding marks the request until onServiceConnected sets
    // serviceBound.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent svcIntent = new Intent(
        "com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class
      );
      svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
      bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      // bindService's return value becomes the flag, so a failed bind is tried again on the next
      // start.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once per start; onStop unregisters it and sets it to null so the
    // next start registers a new one.
    if (audioServiceReceiver == null){
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(
          audioServiceReceiver, intentFilter
        );
      }
    }

    if (setRingtoneReceiver == null){
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Redraws from a service that is already bound; a fresh binding redraws in onServiceConnected
    // instead.
    updateNowPlaying();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return to the screen an expandable playlist is refreshed according to the manager's saved
    // status: EXPANDED starts a new expansion, SAVED a load, and other statuses do nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio263468_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // 3600000 × 24 = 86400000 ms, the same day as in onCreate; it fits in an int and is
        // widened to long.
        long maxAgeMillis = 3600000 * 24;  // A day
        loadPlaylist(maxAgeMillis);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saved here so refreshList can scroll back after recreation.
    saveScrollPosition();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // retainingInstance marks a configuration change; onPause resets it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) { outState.putParcelable("GettingTrackInfo", pendingItem); }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown; otherwise the last
    // stored value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onStop() {
    super.onStop();

    // The playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio263468_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // The refresh task is cancelled before the cache service is unbound, since its loop calls that
    // service.
    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }
    // Unbinding also happens while a bind is still pending, which serviceBinding covers.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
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
    // onServiceConnected starts the blinker again after the next bind if playback is still paused.
    if (blinker != null) { blinker.stop(); }
    // The progress chain is stopped and the time left visible in case the blinker had hidden it.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
      currentTimeView.setVisibility(View.VISIBLE);
    }
    // View references are dropped so the next start looks them up again.
    this.titleView = null;
    this.seekBar = null;
    // Collapses the spinner and clears startProgressWhenReady.
    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // A running info lookup is cancelled and forgotten along with its item.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    if (blinker != null) { blinker.stop(); }
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) { return; }
    // Send an intent to start playing the selected track
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio263468");
  }

  /**
   * The group id of each entry says what it does and the item id carries the list position, which
   * onContextItemSelected reads back.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) return;
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(CONTEXT_MENU_PROPERTIES_GROUP_ID,
      position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs a phone radio.
    if (ringtoneEnabled && isPhoneAvailable()) {
      menu.add(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
    return;
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the list position set in onCreateContextMenu; -1 goes to super.
    int position = menuItem.getItemId();
    if (position == -1) return super.onContextItemSelected(menuItem);
    int groupId = menuItem.getGroupId();
    switch (groupId) {
      case CONTEXT_MENU_PROPERTIES_GROUP_ID: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            // onPrepareDialog of the progress dialog starts the lookup for pendingItem.
            pendingItem = item;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }
      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {  // setRingtone
        if (ringtoneEnabled) {
          // From API 23 the write-settings permission comes first; setAsWithPermission then checks
          // the storage permission.
          if (canWriteSettings()) {
            setAsWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
          }
        }
        break;
      }
      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setAsWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
          } else {
            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
          }
        }
        break;
      }
      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setAsWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
          } else {
            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
          }
        }
        break;
      }
      case 4: {  // Share
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              // A non-empty text already includes listening_to; an empty one falls back to the
              // station name.
              String extraText = getNowPlayingText(item);
              if (extraText.length() == 0) {
                extraText = getString(R.string.listening_to, StationNames.getName(this, fallbackIconRes));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      case 11: {  // Download and play
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
            break;
          }
          // Two separate request codes keep the two PendingIntents from replacing each other.
          int requestCode = RequestCodes.next();
          // The PLAY intent becomes the cache service's autoplay intent for this download; besides
          // the index it carries the playlist id, the manager's action prefix and a pending LOAD
          // intent for this station's JSON file.
          Intent intent = getCompletionIntentForService(playlist, item, position);
          Intent svcIntent = Radio263468_PlaylistManager.createLoadIntent(this, "Radio263468_playlist.json");
          intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), svcIntent, 0));
          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
          if (pendingIntent != null) {
            // A bound cache service is called directly; otherwise the DOWNLOAD action starts it
            // with the same autoplay intent.
            if (audioCacheService != null) {
              audioCacheService.download(item.uri, false, true, pendingIntent);
            } else {
              Intent cacheIntent = new Intent(
                "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
              );
              cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
              cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(cacheIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio263468");
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      case 12: {  // Download
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
            break;
          }
          Intent cacheIntent;
          // Without a binding the download is started by intent with AUTOPLAY false; a bound
          // service queues it.
          if (audioCacheService == null) {
            cacheIntent = new Intent(
              "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
            );
            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
            startService(cacheIntent);
          } else {
            audioCacheService.queueDownload(item.uri);
          }
        }
        break;
      }
      case 13: {
        // Cancelling needs a bound cache service; without one nothing happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        break;
      }
      case 14:
      case 15: {
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio263468");
        break;
      }
      case 16: {  // Pause if this track is playing
        if (audioService != null && playlist != null) {
          boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
          // Only the current track of this playlist can be paused from its row.
          if (!playingThisList || !playlist.isCurrentIndex(position)) { break; }
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 17: {  // Stop if this track is playing
        if (audioService != null && playlist != null) {
          boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (!playingThisList || !playlist.isCurrentIndex(position)) { break; }
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 18: {
        if (audioService != null && playlist != null) {
          boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean playingThisTrack = playingThisList && playlist.isCurrentIndex(position);
          // Reset the track if we're playing it, and reset its cache entry
          boolean requeryRequested = false;
          // For the current track playback stops and its stored progress is reset to 0; for any
          // other track only the progress is reset, which needs the cache service. The list is
          // redrawn only if something was reset.
          if (playingThisTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            requeryRequested = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            requeryRequested = true;
          }
          if (requeryRequested) {
            RecyclerView recyclerView = Radio263468.this.recyclerView;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }
          }
        }
        break;
      }
      case 19: {  // Delete cache item
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item == null) { break; }
          Intent cacheIntent;
          // Deletion goes through the bound service or, without one, through the DELETE action.
          if (audioCacheService == null) {
            cacheIntent = new Intent(
              "com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class
            );
            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
            startService(cacheIntent);
          } else {
            audioCacheService.delete(item.uri);
          }
        }
        break;
      }
      // Unknown groups go to super; every handled group returns true.
      default: return super.onContextItemSelected(menuItem);

    }
    return true;
  }
  
  /**
   * Builds the PLAY intent used once a download completes; the title is added only when non-empty.
   */
  private Intent getCompletionIntentForService(Playlist playlist, AudioItem audioItem, int position) {
    Intent intent = new Intent(
      "com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class
    );
    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio263468_PlaylistManager.getActionPrefix());
    String mediaTitle = audioItem.title;
    if (mediaTitle != null && !mediaTitle.isEmpty()) {
      intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", mediaTitle);
    }
    return intent;
  }
  /**
   * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A
   * remote item then gets " " plus its uri. With no title the uri alone is used, and a non-empty
   * result is wrapped in the listening_to string.
   */
  private String getNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Another case: no artist, album "B" and year "2001" give "Song (B, 2001)".
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) { title += ", " + year; }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) { title += ", " + year; }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        if (audioItem.isRemote()) {
          // title is non-empty in this branch, so the space before the uri is always added.
          nowPlayingText = (title.length() > 0? title + " ": title) + audioItem.uri;
        } else {
          nowPlayingText = title;
        }
      } else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingText = audioItem.uri;
        }
      }
    }
    String text = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    return text;
  }

  /**
   * Applied to the service, the local playlist and the REPEAT_MODE preference, which
   * PlaylistManagerReceiver reads back when a new playlist arrives; commit writes synchronously.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
    // Set mode in audio service
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    // Set mode in playlist
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // Save mode in shared prefs
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    // If they didn't want a toast, they passed in a null or empty string
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Applied to the local playlist, the service's playlist and the PLAYLIST_MODE preference, which
   * getPlaylistMode reads first.
   */
  private void setShuffleMode(Playlist.ShuffleMode playlistMode, String text) {
    // Set mode in playlist
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;
    }

    // Set mode also in audio service's playlist
    Playlist audioServicePlaylist = audioService != null? audioService.getPlaylist(): null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = playlistMode;
    }

    // Save mode in shared prefs
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }
    // If they didn't want a toast, they passed in a null or empty string
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Content of the info dialog: filled by showTrackInfo and TrackInfoLoadedCallback, read by
   * onPrepareDialog and saved in the bundle. The non-private fields are written by the nested
   * callback classes.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Clears the lookup state at once and posts the dialog work to the handler, so it runs on the
   * thread that created the activity even when called from a task callback.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    this.trackInfoTask = null;
    this.pendingItem = null;
    if (handler != null) { handler.post(new Runnable(){
      @Override
      public void run() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        // Extract the data
        String title;
        String shoutcastInfo;
        // StreamInfo.empty() is compared by identity, so only that shared value means no stream
        // data.
        if (info != null && info != StreamInfo.empty()) {
          String newline = System.getProperty("line.separator");
          // For example, item "Station" with song "Tune" gives "Station", two line breaks, then
          // "Tune"; an empty song title leaves just "Station".
          title = info.getSongTitle().length() > 0? item.title + newline + newline + info.getSongTitle(): item.title;
          // Five lines: online or offline from status (0 is offline), current and unique
          // listeners, peak listeners, maximum listeners and bitrate.
          shoutcastInfo =
            getString(info.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline) + newline +
            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
          title = item.title;
          shoutcastInfo = "";
        }
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcastInfo;
        // Streams have no tags, so artist, album and year are emptied and their sections hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
        isNewHtml(item.uri);
      }
    }); }
  }

  // Carry the service's current track over to the new playlist and hand that playlist to the service
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new playlist; a service without a playlist simply
    // receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.prepare();
        // If the service's playlist matches the local one, no index is carried and only the
        // playback state is copied. If it is a list that is not the same playlist as the new one,
        // the method returns and the service keeps it.
        if (!svcPlaylist.matches((Object)playlist)) {
          if (!svcPlaylist.isSamePlaylist(newPlaylist)) { return; }
          // The service's index is kept if it still points at its current item; otherwise that
          // item is searched in the new playlist, first as an item and then by uri. Example: index
          // 3 holds a different item than the one playing, which sits at 5 in the new list, so the
          // new list's index becomes 5.
          int currentPosition = svcPlaylist.getCurrentIndex();
          if (currentPosition == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentPosition = newPlaylist.indexOf(currentItem);
              if (currentPosition == -1) {
                currentPosition = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentPosition = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's own index.
          if (newPlaylist.isValidIndex(currentPosition)) { newPlaylist.setCurrentIndex(currentPosition); }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Receives the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
   * playlist, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // LOADED replaces the local playlist with the manager's copy. It reapplies the saved repeat
      // and the shuffle settings, keeps the service in step and saves the result.
      if ("com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {  // Playlist was loaded (old or new)
        // Decided before playlist is replaced, so it compares the service's list with the old
        // local one: a service with no list or with this station's list gets the new one.
        boolean serviceNeedsList = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // valueOf throws if the stored name is not a RepeatMode constant; OFF is used when nothing
        // is stored.
        Playlist.RepeatMode loopMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        Playlist pl = Radio263468_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = loopMode;
          playlist.shuffleMode = playlistMode;
          syncServicePlaylist(playlist);
          refreshList();
          // The loaded list is saved again through the manager right away.
          savePlaylist();
          if (serviceNeedsList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          // The blinker restarts if playback of this list is paused, as in onServiceConnected.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) { blinker.start(); }
          }
        }
      } else if ("com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {  // Playlist was not loaded
        expandPlaylist();
      } else if ("com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean serviceNeedsList = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode loopMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        Playlist pl = Radio263468_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = loopMode;
          playlist.shuffleMode = playlistMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (serviceNeedsList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner is hidden even when the manager returned no playlist.
        hideRefreshAction();
      } else if ("com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for a status that is not a PlaylistStatus name; only ERROR_EXPANDING
          // causes a reaction.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING: {
              hideRefreshAction();
              break;
            }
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
   * Receives the player's broadcasts and ignores them all while the service plays another
   * playlist. State changes update buttons, blinker, seek bar and time and then redraw the list;
   * position changes move the seek bar and time; text changes and errors set the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) { return; }
      String stateString;
      if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
        stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
        intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
        switch (AudioService.PlaybackState.valueOf(stateString)) {
          // Preparing resets the seek bar and time to zero and shows the pause button before
          // playback has begun.
          case Preparing: {
            // Now preparing or starting to play
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          case Playing: {
            updateNowPlaying();
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            // While paused the time blinks; Preparing, Playing and Stopped stop the blinker and
            // make the time visible.
            if (blinker != null) { blinker.start(); }
            break;
          }
          case Stopped: {
            if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
            if (seekBar != null) { seekBar.setProgress(0); }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // A title other than no_track is cleared when playback stops.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          }
          default: break;
        }
        RecyclerView recyclerView = Radio263468.this.recyclerView;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra counts as 0.
          int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. Otherwise, if the player is stopped and the title shows
        // something other than no_track, the title is cleared; in every other case the new text is
        // shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (
          audioService != null &&
          audioService.getState() == AudioService.PlaybackState.Stopped &&
          statusText != null && !statusText.equals(getString(R.string.no_track))
        ) {
          nowPlayingText = "";
        }
        setTitleText(nowPlayingText);
      } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
        // A broadcast without a message leaves the title unchanged.
        if (errorMessage != null)
          setTitleText(errorMessage);
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The content ad is loaded again into the same layout as in onCreate.
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * The playlist reaches the manager through its static current-playlist slot, set just before
   * SAVE starts; the manager writes it to the JSON file.
   */
  private void savePlaylist() {
    Intent svc = new Intent(
      "com.mivorio.dev513556.app519050.Radio263468.PlaylistManager.action.SAVE", null,
      this, Radio263468_PlaylistManager.class
    );
    svc.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263468_playlist.json");
    Radio263468_PlaylistManager.setCurrentPlaylist(playlist);
    startService(svc);
  }

  private void refreshList() {
    if (recyclerView == null) { return; }
    // The adapter is created once, with this activity as click and context-menu listener; later
    // calls only swap its playlist.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio263468);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) { adapter.setPlaylist(playlist); }
    }

    // Restore the first-visible position saved in onPause()
    restoreScrollPosition();

    // Autoplay needs both a playlist and a service; otherwise the requests stay for
    // onServiceConnected.
    if (playlist == null || audioService == null) return;

    if (autoPlayTrack >= 0) {
      boolean playingThisTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
      // && binds tighter than ||: play when the service is stopped, or when it is paused on
      // another playlist; paused on this playlist keeps the pause. autoPlayTrack is consumed
      // either way.
      if (audioService.isStopped() || audioService.isPaused() && !playingThisTracklist) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if (autoPlayFirst) {
      boolean playingThisTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || audioService.isPaused() && !playingThisTracklist) {
        playTrack(0);
      }
    } else {
      return;
    }
    autoPlayFirst = false;
  }

  private void saveScrollPosition() {
    if (layoutManager == null) { return; }
    // NO_POSITION, for an empty list or one with no row fully visible, is stored as 0.
    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == RecyclerView.NO_POSITION) {
      position = 0;
    }
    // Stored in this activity's own preferences, separate from getPrefs; playerState and
    // currentTrack go along with the list index.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null) { return; }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    editor.putInt("listIndex", position);
    if (playlist != null) {
      editor.putString("playerState", playlist.playbackState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    editor.commit();
  }
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null) return;
    int selectedIndex = prefs.getInt("listIndex", 0);
    // The index comes from saveScrollPosition, and 0 when nothing was saved.
    if (layoutManager != null) { layoutManager.scrollToPosition(selectedIndex); }
  }

  private SharedPreferences getPrefs() {
    // Named file holding REPEAT_MODE and PLAYLIST_MODE, apart from the per-activity file used for
    // the scroll position.
    return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The saved PLAYLIST_MODE wins; without one the local playlist's mode, then the service's, then
   * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    String saved = getPrefs().getString("PLAYLIST_MODE", null);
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

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is created and reused, so a new message replaces the text of the one on screen
      // instead of queueing another.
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
   * The lookup is over (TrackInfoLoadedCallback, ShowEmptyTrackInfoRunnable): no task runs any
   * more.
   */
  void hasContent() {
    trackInfoTask = null;
  }

  /**
   * No item waits for its info any more.
   */
  void hasTrackInfo() {
    pendingItem = null;
  }

  /**
   * A newly shown info dialog starts scrolled to the top.
   */
  void getCoverArt() {
    trackInfoScrollY = 0;
  }

  /**
   * Hands a stream's status to the screen (nested: the top-level name is another station's). A
   * status page that could not be read (-1) or was not in the expected form (-3) is not asked for
   * again.
   */
  static final class StreamInfoListener implements StreamInfoTask.DownloadListener
  {
    /**
     * Holds the activity and the item whose stream status was requested.
     */
    final Radio263468 radio;
    final AudioItem item;

    StreamInfoListener(Radio263468 radio, AudioItem item)
    {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
      // showTrackInfo clears the lookup state and posts the dialog to the activity's handler.
      radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String content, int statusCode)
    {
      // Only these two status codes keep content, the stream's URL, as lastHtml.
      if (statusCode == -3 || statusCode == -1)
      {
        // Example: a failed status read with -1 stores content; when that equals the stream's uri,
        // the next info request for the stream skips the download in onPrepareDialog and shows
        // StreamInfo.empty(). Other codes leave lastHtml unchanged.
        radio.lastHtml = content;
      }
    }
  }

  /**
   * Shows a file's tags in the track info dialog (nested: the top-level name is another station's).
   */
  static final class TrackInfoLoadedCallback implements TrackInfoCallback
  {
    final Radio263468 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio263468 radio, AudioItem item)
    {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
      // 3 is DIALOG_GETTING_TRACK_INFO and 2 is DIALOG_TRACK_INFO; all fields are filled before
      // showDialog because onPrepareDialog reads them.
      radio.removeDialog(3);
      radio.hasContent();
      radio.trackInfoTitle = item.title;
      // A null result still opens the dialog, with artist, album and year empty and their sections
      // hidden.
      if (info != null)
      {
        radio.trackInfoArtist = info.artist;
        radio.trackInfoAlbum = info.album;
        radio.trackInfoYear = info.year;
      }
      else
      {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.getCoverArt();
      radio.showingTrackInfo = true;
      radio.hasTrackInfo();
      radio.showDialog(2);
    }
  }
}
