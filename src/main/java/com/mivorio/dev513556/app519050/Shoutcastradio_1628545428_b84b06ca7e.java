/*
 * Shows one radio playlist in a RecyclerView, with play, pause and stop controls, a seek bar, a
 * time label and a track title, and sends every playback command to AudioService as an intent.
 * Binding to AudioService and AudioCacheService, and registering three local broadcast receivers,
 * happen in onStart; onStop undoes all of them. Playlists are loaded, rebuilt from the bundled
 * resource arrays and saved by the PlaylistManager service, and the outcome comes back through
 * PlaylistManagerReceiver. The playlist field is the list that the screen, the service and the
 * cache sync all compare, so most actions first check that it is the same list the service holds.
 * The context menu adds track-info dialogs, setting a track as a ringtone after a permission
 * round-trip, sharing, and cache download, delete and reset actions.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Shoutcastradio_1628545428_b84b06ca7e extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  // region Constants

  private static final String PLAYLIST_FILENAME = "Shoutcastradio_1628545428_b84b06ca7e_playlist.json";

  /**
   * Ids for the legacy showDialog API. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog
   * start the info lookup, and the lookup's callback then replaces it with DIALOG_TRACK_INFO.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Request code for the system write-settings screen. onActivityResult matches it to resume a
   * ringtone action that was waiting for that permission.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;

  // endregion

  // region Types

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Turns AudioService broadcasts into changes to the controls, the title, the time label and the
   * list rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are dropped while the service holds a different list, so another screen's
      // playback never moves these controls.
      if (!isCurrentPlaylistActive()) {
        return;
      }

      if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
        intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the STATE extra is missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // Stopped resets the bar and time to 0:00 and shows the play button. The blinker is
          // stopped and the time label forced visible, because a paused blink may have left it
          // invisible.
          case Stopped: {
            resetSeekBarAndTime();
            updatePlayPauseButtons(false);
            if (blinkController != null && currentTimeView != null) {
              blinkController.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // statusText holds the last text passed to setTrackTitle. The title is cleared only
            // when it is not already the no-track string, so that placeholder stays on screen.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          // Playing refreshes the title and position through updatePlaybackUi, which also starts
          // the one-second progress updater.
          case Playing: {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkController != null && currentTimeView != null) {
              blinkController.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }
          // While paused the time label blinks. Every other state stops the blinker and makes the
          // label visible again.
          case Paused: {
            updatePlayPauseButtons(false);
            if (blinkController != null) {
              blinkController.start();
            }
            break;
          }
          // Preparing shows the service's now-playing text at once and swaps to the pause button
          // before audio starts, so a second tap pauses rather than plays again.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkController != null && currentTimeView != null) {
              blinkController.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          default:
            break;
        }

        // Every state change redraws all rows, because the adapter shows per-row playback state
        // taken from the shared playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The same position value, defaulting to 0, drives both the bar progress and the
          // formatted time. When the bar is gone after onStop, only the time text is updated.
          int seekPosn = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosn);
          setCurrentTimeText(TimeFormatter.format(seekPosn));
        } else {
          int seekPosn = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPosn));
        }
      } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track string. With the service stopped, non-empty text blanks
        // the title unless the no-track placeholder is already showing.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
        // A broadcast error without a message leaves the current title in place.
        String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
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

  /**
   * Handles the outcome of PlaylistManager requests. LOADED and EXPANDED adopt the manager's
   * current playlist, NOT_LOADED falls back to rebuilding from resources, and an expansion error
   * only stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service's list with
        // the old screen list. It is also true when the service has no list yet.
        boolean isSameList = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode oldRepeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
        // The manager keeps the result in a static current playlist that this class reads here and
        // that expandPlaylist and savePlaylist write.
        Playlist loadedPlaylist = Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // The loaded list's own modes are overwritten. Repeat comes back as the saved mode, else
          // OFF, and shuffle comes from getPlaylistMode, not from the file.
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          // The service gets the new list with its current track kept before refreshList runs, so
          // any autoplay in refreshList sees the service already holding this list.
          updateServicePlaylist(playlist);
          refreshList();
          // A loaded list is written back at once. Because SAVE sets the manager's current
          // playlist to this instance, it is stored with the modes just applied.
          savePlaylist();
          if (isSameList) {
            audioService.setPlaylist(playlist);
            // Player type 3 is the value this class gives the service on every hand-over and in
            // every intent's PLAYER_TYPE extra.
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // Restarts the blinking time label when the service is still paused on this list after
          // the swap.
          if (audioService != null && isCurrentPlaylistActive() &&
                  audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkController != null) {
              blinkController.start();
            }
          }
        }
      } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Without a loaded saved list, the list is rebuilt from the bundled resource arrays
        // through an EXPAND request, which also starts the refresh spinner.
        expandPlaylist();
      } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same hand-over as for LOADED, except there is no save here: expandPlaylist asks the
        // manager to save after expanding.
        boolean isSameList = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode oldRepeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          updateServicePlaylist(playlist);
          refreshList();
          if (isSameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops whether or not the manager returned a list.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
        if (status != null) {
          // PlaylistStatus.valueOf throws IllegalArgumentException for a status name it does not
          // know.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that matches each track's cache record with the files in the cache folder and
   * with what the player is doing. owner must be set before execute, as cacheServiceConnection
   * does. The result is true when any record changed, and onPostExecute then redraws the list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Shoutcastradio_1628545428_b84b06ca7e owner;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Void... arg) {
      boolean modified = false;
      // Owner fields are read once, so the whole pass uses one list, player and cache even if the
      // activity swaps them meanwhile.
      final Playlist list = owner.playlist;
      final AudioService player = owner.audioService;
      final AudioCacheService cache = owner.audioCacheService;

      if (list != null && cache != null) {
        // Queued downloads are re-sent to the cache only while on Wi-Fi. Every other check runs on
        // any network.
        boolean wifiAllowed = NetworkState.isWifi();

        if (player != null) {
          // isActive means the player holds this list. Only then can a track here be the playing
          // one.
          boolean isActive = list.isSamePlaylist(player.getPlaylist());
          AudioItem currentTrack = null;
          if (isActive) {
            currentTrack = player.getCurrentItem();
          } else {
            // When another list is active, currentTrack is AudioItem.empty(), and isCurrent for
            // each track comes from matching against it.
            currentTrack = AudioItem.empty();
          }
          int trackCount = list.size();
          // Checking isCancelled on each pass lets onStop end the loop early with cancel(true).
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem track = list.getItem(i);
            if (track != null) {
              String fromUri = track.uri;
              boolean isCurrent = track.matches(currentTrack);

              // Examine the cache for this track item.
              if (cache.contains(fromUri)) {
                CacheItem cacheItem = cache.getCacheItem(fromUri);
                if (cacheItem.cached) {
                  // A cached record is marked uncached when its file no longer exists in the cache
                  // folder.
                  boolean isCachedFile = isCachedFile(cache, cacheItem.fileName);

                  if (!isCachedFile) {
                    cache.setCached(fromUri, false);
                    modified = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isCachedFile = isCachedFile(cache, cacheItem.fileName);

                  if (isCachedFile) {
                    cache.setCached(fromUri, true);
                  } else {
                    cache.setState(fromUri, CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                // QUEUED, downloadable, non-live tracks are queued again while on Wi-Fi. This does
                // not set modified, so it alone does not trigger a redraw.
                if (wifiAllowed &&
                        state == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    cache.queueDownload(track.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING ||
                        state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING record becomes STOPPED unless it is the current track
                  // of the active list, which clears rows left over from earlier playback.
                  if (!isActive || !isCurrent) {
                    cache.setState(fromUri, CacheItem.CacheState.STOPPED);
                    modified = true;
                  }
                }
              }

              // Update the playback state for the currently playing item.
              if (isActive && isCurrent) {
                if (player.isPlaying()) {
                  if (player.isStreaming()) {
                    cache.setState(fromUri, CacheItem.CacheState.STREAMING);
                  } else {
                    cache.setState(fromUri, CacheItem.CacheState.PLAYING);
                  }
                } else if (player.isPaused()) {
                  cache.setState(fromUri, CacheItem.CacheState.PAUSED);
                } else {
                  continue;
                }
                modified = true;
              }
            }
          }
        } else {
          // No AudioService exists.
          int trackCount = list.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem track = list.getItem(i);
            if (track != null) {
              String fromUri = track.uri;

              // Examine the cache for this track item.
              if (cache.contains(fromUri)) {
                CacheItem cacheItem = cache.getCacheItem(fromUri);
                if (cacheItem.cached) {
                  boolean isCachedFile = isCachedFile(cache, cacheItem.fileName);

                  if (!isCachedFile) {
                    cache.setCached(fromUri, false);
                  } else {
                    continue;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isCachedFile = isCachedFile(cache, cacheItem.fileName);

                  if (isCachedFile) {
                    cache.setCached(fromUri, true);
                  } else {
                    cache.setState(fromUri, CacheItem.CacheState.NONE);
                  }
                } else {
                  continue;
                }
                modified = true;
              }
            }
          }
        }
      } else {
        if (owner.playlist != null) {
          AudioCacheService audioCacheService = owner.audioCacheService;
        }
      }

      return modified;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Redraws only when the pass finished and changed something. A cancelled task leaves the
      // list as it is.
      if (!isCancelled() && result) {
        if (owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  // endregion

  // region Fields

  int accentColor = -1;

  /**
   * permissionRequestCode holds the context-menu group (ringtone, notification or alarm).
   * pendingRingtoneType holds the playlist index of the track, not a ringtone type. Both are -1
   * when nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int pendingRingtoneType = -1;
  /**
   * Read from PodcastPreferences in onStart. The intents and service fields in this class use the
   * literal 3 instead.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int toolbarColor;

  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;

  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * serviceBound turns true in onServiceConnected. bindRequested is true between a bindService
   * call and that callback. onStop unbinds when either is set and then resets both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioService audioService;

  /**
   * Set from bindService's return value, so it is true once the bind is accepted, before the
   * connection callback arrives.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;

  /**
   * Last text set through setTrackTitle. It is saved in the instance state and shown again in
   * onCreate.
   */
  private String statusText;

  /**
   * These flags decide which context-menu entries appear and whether their handlers act. The
   * ringtone entry also needs telephony.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  private boolean shareIconEnabled = true;
  private View trackInfoView;
  /**
   * Track-info dialog state, all saved in onSaveInstanceState so an open dialog can be rebuilt
   * after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared by hasNewHtml against a stream URI. volatile makes a write from another thread
   * visible to the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a list that the PlaylistManager can expand. It decides
   * between loading through the manager and building the list in place, and whether onStop and
   * onRestart touch the stored file.
   */
  private boolean playlistExpandable;
  /**
   * When set, refreshList or onServiceConnected plays track 0 once both the list and the service
   * exist. onCreate resets it to false.
   */
  private boolean playFirstOnLoad;
  private boolean retainingInstance;
  private CacheSyncTask cacheSyncTask;
  private MenuItem refreshMenuItem;
  /**
   * progressActionPending records that the refresh spinner was asked for before the menu item
   * existed. refreshNeeded keeps the refresh item in the options menu.
   */
  private boolean progressActionPending;
  private boolean refreshNeeded;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * True only for a non-null value that differs from lastBadHtml. It is passed stream URIs, so a
   * URI equal to the stored value is not looked up again.
   */
  private boolean hasNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  private Playlist playlist;
  private TextView trackTitleView;

  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed, so posted runnables run on that thread's looper.
   * Track-info callbacks use it to change dialogs.
   */
  private final Handler handler = new Handler();
  private TrackInfoHolder statusTracker;

  private int displayRotation = -1;

  private SeekBar seekBar;

  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Track index from the AutoPlayTrack extra on a fresh start, or -1. refreshList or
   * onServiceConnected, whichever first has both a list and a service, plays it once and resets it
   * to -1.
   */
  int autoPlayTrackIndex = -1;

  private static boolean defaultFlag = true;

  // endregion

  // region MivorioActivity overrides

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Static, so one checker is shared by every instance of this activity.
   */
  private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    // -1 means no background colour was found, leaving the control bar as it is. The text colour
    // is applied in both cases.
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(textColor);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Shoutcastradio_1628545428_b84b06ca7e_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  // endregion

  // region ItemClickListener implementation

  /**
   * Called when a track in the list is selected. Play the track
   * in the application's playlist.
   *
   * @param index
   */
  @Override
  public final void onItemClick(int index) {
    // Negative indexes are ignored, so row clicks without a position start nothing.
    if (index < 0) {
      return;
    }
    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628545428_b84b06ca7e");
  }

  // endregion

  // region ContextMenuListener implementation

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    // Entries are added only for a valid index. Each entry's item id is the track index, and
    // onContextItemSelected reads it back while the group id picks the action.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
      } else {
        // A null item still gets a generic header and the permitted sound and share entries, but
        // no track-info entry.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasTelephony()) {
        menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Groups 1 to 6 are added by onCreateContextMenu here. Groups 11 to 19 are handled by
   * onContextItemSelected but are not added by this class.
   */
  static final int RINGTONE_GROUP = 1;
  static final int NOTIFICATION_GROUP = 2;
  static final int ALARM_GROUP = 3;
  static final int SHARE_GROUP = 4;
  static final int TRACK_INFO_GROUP = 6;

  static final int CACHE_ITEM_ACTION_GROUP = 11;
  static final int DOWNLOAD_ACTION_GROUP = 12;
  static final int STOP_DOWNLOAD_ACTION_GROUP = 13;
  static final int PLAY_ACTION_GROUP = 14;
  static final int PLAY_ITEM_ACTION_GROUP = 15;
  static final int PAUSE_ACTION_GROUP = 16;
  static final int STOP_ACTION_GROUP = 17;
  static final int RESET_ACTION_GROUP = 18;
  static final int DELETE_CACHED_ACTION_GROUP = 19;

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the track index. -1 means the entry is not track-based and goes to the
    // superclass.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    Intent serviceIntent;

    switch (item.getGroupId()) {
      // Stores the item and opens the progress dialog. onPrepareDialog for that dialog then starts
      // the lookup on trackInfoItem.
      case TRACK_INFO_GROUP: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            trackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }
      case RINGTONE_GROUP: {
        if (ringtoneAllowed) {
          // With settings writable, the next step is the storage-permission check in
          // setAudioAsSound. Otherwise the user is sent to the write-settings screen, and
          // onActivityResult resumes the action.
          if (canWriteSettings()) {
            setAudioAsSound(RINGTONE_GROUP, index);
          } else {
            requestWriteSettingsPermission(RINGTONE_GROUP, index);
          }
        }
        break;
      }
      case NOTIFICATION_GROUP: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setAudioAsSound(NOTIFICATION_GROUP, index);
          } else {
            requestWriteSettingsPermission(NOTIFICATION_GROUP, index);
          }
        }
        break;
      }
      case ALARM_GROUP: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setAudioAsSound(ALARM_GROUP, index);
          } else {
            requestWriteSettingsPermission(ALARM_GROUP, index);
          }
        }
        break;
      }
      case PLAY_ACTION_GROUP:
      case PLAY_ITEM_ACTION_GROUP: {
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628545428_b84b06ca7e");
        break;
      }
      case PAUSE_ACTION_GROUP: {
        if (audioService != null && playlist != null) {
          // Pause acts only when the service holds this list and the chosen row is its current
          // track, so pausing another row does nothing.
          boolean paused = playlist.isSamePlaylist(audioService.getPlaylist());
          paused = paused && playlist.isCurrentIndex(index);
          if (paused) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;
      }
      case STOP_ACTION_GROUP: {
        if (audioService != null && playlist != null) {
          boolean stopped = playlist.isSamePlaylist(audioService.getPlaylist());
          stopped = stopped && playlist.isCurrentIndex(index);
          if (stopped) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;
      }
      // Download then autoplay. A PLAY intent for AudioService, with the track index, playlist id,
      // manager prefix and title, is wrapped in a PendingIntent together with a pending LOAD
      // intent for this list's file, and handed to the cache either directly or through a DOWNLOAD
      // intent.
      case CACHE_ITEM_ACTION_GROUP: {
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            // Each PendingIntent gets its own RequestCodes.next() value. PendingIntents with equal
            // intents and equal request codes would resolve to the same token.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = item2.title;

            serviceIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

            if (currentPlaylist != null) {
              serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                    Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty()) {
              serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
            }

            Intent loadIntent = Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
            serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

            // getService can return null, for example with flags 0 when no matching intent exists.
            // The user then sees an error toast and no download starts.
            if (pendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(item2.uri, false, true, pendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item2.uri);

                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY",
                        true);
                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
                        pendingIntent);

                startService(downloadIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628545428_b84b06ca7e");
            } else {
              Toast.makeText(this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case DOWNLOAD_ACTION_GROUP: {
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            // When the cache service is not bound, the download goes through a service intent with
            // AUTOPLAY false. When it is bound, the uri is queued directly.
            if (audioCacheService == null) {
              serviceIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item2.uri);

              serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);

              startService(serviceIntent);
            } else {
              audioCacheService.queueDownload(item2.uri);
            }
          }
        }
        break;
      }
      case STOP_DOWNLOAD_ACTION_GROUP: {
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      // Deletion uses the bound cache service when present, otherwise a DELETE intent to
      // AudioCacheService.
      case DELETE_CACHED_ACTION_GROUP: {
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
            if (audioCacheService == null) {
              serviceIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item2.uri);

              startService(serviceIntent);
            } else {
              audioCacheService.delete(item2.uri);
            }
          }
        }
        break;
      }
      case RESET_ACTION_GROUP: {
        if (audioService != null && playlist != null) {
          // For the playing track of this list, playback stops before its stored progress is set
          // to 0. For other tracks only the progress is reset, and only when the cache service is
          // bound.
          boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
          match = match && playlist.isCurrentIndex(index);
          boolean changed = false;
          if (match) {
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
          // Rows are redrawn only when something was reset. With no cache service and no matching
          // track, nothing changes.
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case SHARE_GROUP: {
        Intent shareIntent = null;
        if (shareAllowed) {
          String text = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // formatNowPlaying already wraps the text in listening_to and returns an empty
              // string when the item has neither title nor uri. That case falls back to the
              // station name.
              text = formatNowPlaying(audioItem);
              if (text.length() == 0) {
                // accentColor holds the station index from StationNames.getDefaultIndex, which
                // getName turns into the name.
                text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this,
                      R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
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

  // endregion

  // region View.OnClickListener implementation

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();

    Intent serviceIntent;

    // Hands this list to the service before playing its current index. With no list, index 0 is
    // sent.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
        startService(serviceIntent);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628545428_b84b06ca7e");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
    } else if (id == R.id.prev) {
      // When this list is active the service moves to the previous track. Otherwise only the local
      // cursor moves and the rows are redrawn, and nothing plays.
      if (isCurrentPlaylistActive()) {
        serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isCurrentPlaylistActive()) {
        serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode newMode;
      // The current mode comes from getPlaylistMode, so the saved preference wins over the list's
      // own field when deciding the toggle.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        newMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
      } else {
        newMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing list or null mode
      // counts as OFF, so the first tap gives ONE_TRACK.
      Playlist.RepeatMode newMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (newMode) {
        case OFF: {
          newMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(newMode, getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          newMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(newMode, getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS:
          newMode = Playlist.RepeatMode.OFF;
          setRepeatMode(newMode, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  // endregion

  // region OnCreateOptionsMenu override

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is pinned to the action bar with its icon. When share icons are off the item
    // is removed.
    if (shareIconEnabled) {
      // Set the icon, if any, for the Share button.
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

    // The refresh item exists only for expandable lists. A spinner requested before the menu
    // existed starts now that the item is there.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActionPending) {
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
    boolean handled = false;
    // Handle item selection
    switch (item.getItemId()) {
      // Share icon handling.
      case R.id.share: {
        String text = "";

        // Example: now-playing "Song X" and a shareable uri u give the listening_to text for "Song
        // X", then a space, then u. Without the service, the playlist's current item is formatted
        // instead.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null &&
                  nowPlaying.length() > 0 &&
                  !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null) {
            if (currentTrack.hasShareableUri()) {
              if (text.length() > 0) {
                text += " ";
              }
              text += currentTrack.uri;
            }
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            text = formatNowPlaying(playlist.getCurrentItem());
          }
        }
        // An empty result, for instance when nothing is playing, falls back to listening_to with
        // the station name.
        if (text.length() == 0) {
          text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);

        handled = true;
        break;
      }
      // This entry always answers with the no-current-track toast.
      case R.id.goto_current_track: {
        Toast.makeText(this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved first, so restoreScrollPosition in refreshList puts the
        // list back where it was after the expanded list arrives.
        saveScrollPosition();

        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628545428_b84b06ca7e");

        handled = true;
        break;
      }
      // The shuffle entries leave handled false, so the superclass handler also receives these
      // items.
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(mode, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
        break;
      }
      // Repeat entries are consumed only when a list exists. Otherwise they reach the superclass.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;
      }
      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  // endregion

  // region Activity override

  @Override
  public void onPause() {
    super.onPause();

    // Writes the first fully visible row, the playback state name and the current index to this
    // activity's preferences.
    saveScrollPosition();

    retainingInstance = false;
  }

  @Override
  public void onResume() {
    super.onResume();

  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration-change retain. onPause clears it again.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      // The scroll offset is read from the dialog's live scroll view and cached in
      // trackInfoScrollY, so onPrepareDialog can scroll back after recreation.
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Called when the app is first created or re-created.
   *
   * @param savedInstanceState
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Shoutcastradio_1628545428_b84b06ca7e_activity_title);

    int controlLayoutId = R.layout.radio_controls;
    // The stub's id is also the id the control bar is looked up by in onToolbarSwatchReady.
    ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
    if (controlsView != null) {
      controlsView.setLayoutResource(controlLayoutId);
      // With View.NO_ID the inflated controls keep the id given in their own layout.
      controlsView.setInflatedId(View.NO_ID);
      View view = controlsView.inflate();
      if (view == null) {
        controlsView.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up only when their fields are null, and the same lazy lookup happens in
    // updatePlayPauseButtons.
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
    SeekBar seekBarView = (SeekBar)findViewById(R.id.seekbar);
    if (seekBarView != null) {
      seekBarView.setOnSeekBarChangeListener(seekListener);
    }

    // Get the RecyclerView.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size tells the RecyclerView that adapter changes do not change its own size, which
    // spares a relayout on each notify.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Only the first creation picks the default station index.
    if (accentColor == -1) {
      accentColor = StationNames.getDefaultIndex(this);
    }

    // For use during initial startup sequence.
    boolean showingTrackInfo;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        showingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Showing the saved title at once keeps the last status visible until the service reports
      // again.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showingTrackInfo = false;
    }

    Intent intent = getIntent();
    // Autoplay is read only on a fresh start, so a rotation does not start the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstOnLoad = false;

    if (!Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628545428_b84b06ca7e_track_types, R.array.Shoutcastradio_1628545428_b84b06ca7e_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // With no track-info dialog being restored, a saved playlist up to one day old is
        // accepted. Otherwise the maximum age is 0. Both the field
        // and the local must be false to get the one-day age; the local also turns true when a
        // pending track-info item was restored.
        startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // A non-expandable list is built in place from the four resource arrays. The repeat mode
        // is OFF here, while the shuffle mode comes from preferences.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Shoutcastradio_1628545428_b84b06ca7e/radio_playlist_30";
        Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Shoutcastradio_1628545428_b84b06ca7e_track_files, R.array.Shoutcastradio_1628545428_b84b06ca7e_track_titles, R.array.Shoutcastradio_1628545428_b84b06ca7e_track_descriptions, R.array.Shoutcastradio_1628545428_b84b06ca7e_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        // The playlist is still loading.
        playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Shoutcastradio_1628545428_b84b06ca7e_track_types, R.array.Shoutcastradio_1628545428_b84b06ca7e_track_files);
      }
      if (Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Initialize the banner ad.
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    // Remember the initial rotation.
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      int rotation = display.getRotation();
      displayRotation = rotation;
    }

    // -1 means the text colour is taken from the toolbar theme rather than from a swatch.
    applyThemeColor(-1);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Query the player type to use based on user preference.
    playerType = PodcastPreferences.getPlayerType(this);

    // Initiate binding to the AudioService in order to be able to control
    // playlist playback.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // The bind intent carries the START action and player type 3 for the service to read when it
      // binds.
      Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }

    // Register an audio receiver to respond to changes in playback state.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }

    // Brings the controls up to date with whatever the service was doing before this screen came
    // back.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Expandable lists are saved on leaving unless the manager is already saving.
    if (playlistExpandable && !Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // The sync task is cancelled before the cache service is unbound, so its loop stops instead of
    // working on a service this screen no longer holds.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }

    // Unbinding happens after a completed or pending connection, and then both flags are reset.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // onServiceConnected starts the blinker again after the next bind if playback is still
    // paused.
    if (blinkController != null) {
      blinkController.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
      currentTimeView.setVisibility(View.VISIBLE);
    }

    // Clearing these makes the next updatePlaybackUi look the title view up again and set the
    // title, since updatePlaybackUi writes the title only while trackTitleView is null.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  public void onDestroy() {
    // A running lookup is cancelled so its callback does not show dialogs for a destroyed
    // activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    if (blinkController != null) {
      blinkController.stop();
    }
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On return, a list last expanded is expanded again, and a saved one is reloaded if it is
    // under one day old (1000*60*60*24 = 86,400,000 ms).
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 1000 * 60 * 60 * 24;
        startPlaylistLoad(maxAge);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  // endregion

  // region Other overrides

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int i) {
                    // Both OK and cancel clear the flag, so a closed dialog is not saved as
                    // showing.
                    showingTrackInfo = false;
                  }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                }).
                create();
        return dialog;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                     @Override
                                     public void onCancel(DialogInterface dialog) {
                                       // Cancelling stops the running lookup and removes the
                                       // dialog so the next request builds a fresh one. Without a
                                       // task nothing happens.
                                       if (trackInfoTask != null) {
                                         trackInfoTask.cancel(true);
                                         trackInfoTask = null;
                                         trackInfoItem = null;
                                         removeDialog(DIALOG_GETTING_TRACK_INFO);
                                       }
                                     }
                                   });
        return dialog;
      }
      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Each section's heading, rule and text show only when its text is non-empty. The title
        // falls back to the no-title string.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle :
                    getString(R.string.track_has_no_title));
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View hRule = trackInfoView.findViewById(R.id.artist_line);
          TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (hRule != null) {
              hRule.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (hRule != null) {
              hRule.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          hRule = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (hRule != null) {
              hRule.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (hRule != null) {
              hRule.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          hRule = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (hRule != null) {
              hRule.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (hRule != null) {
              hRule.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          hRule = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (hRule != null) {
              hRule.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (hRule != null) {
              hRule.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          hRule = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (hRule != null) {
              hRule.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The restore scroll is posted so it runs after the new text has been laid out and
                // the offset can be reached.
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
            if (hRule != null) {
              hRule.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        // Runs each time the progress dialog is shown. Live streams get a StreamInfoTask unless
        // their uri equals lastBadHtml, assets get an AssetInfoTask, and everything else gets a
        // RemoteTrackInfoTask. Each result path ends in showTrackInfoDialog or the track-info
        // callback.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (hasNewHtml(item.uri)) {
              trackInfoItem = item;
              // A failed lookup keeps the page in lastBadHtml, so a dead stream is not fetched
              // again (Shoutcastradio_1628545428_b84b06ca7e_DownloadListener).
              StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1628545428_b84b06ca7e_DownloadListener(this, item));
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
              return;
            }
            // A stream already known to fail skips the network and opens the dialog with empty
            // stream info.
            showTrackInfoDialog(item, StreamInfo.empty());
            return;
          }

          trackInfoItem = item;
          final TrackInfoCallback trackInfoHandler = new Shoutcastradio_1628545428_b84b06ca7e_TrackInfoCallback(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(trackInfoHandler);
            trackInfoTask = assetTask;
            try {
              String assetPath = item.uri;
              // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty
              // folder opens "a.mp3". With no list, the default audio folder is used.
              String folderName = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
              String assetName = folderName != null && !"".equals(folderName) ?
                      folderName + "/" + assetPath :
                      assetPath;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
              return;
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, null);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
              return;
            }
          }
          RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoHandler);
          trackInfoTask = remoteTask;
          remoteTask.execute(new String[]{item.uri});
          return;
        }
        // With no pending item, the progress dialog is removed in a posted runnable, so the
        // removal happens after this prepare call returns.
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
      default:
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        // Resumes the ringtone action saved before the settings screen opened, with the group in
        // permissionRequestCode and the track index in pendingRingtoneType. A denial clears both.
        if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
          setAudioAsSound(permissionRequestCode, pendingRingtoneType);
        }
      } else {
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, resultData);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(
          int requestCode, String permissions[], int[] grantResults) {
    // The request code is the menu group that setAudioAsSound passed to requestPermissions. On
    // grant, the pending track is set as that sound type, and the pending pair is cleared
    // afterwards in every case.
    switch (requestCode) {
      case RINGTONE_GROUP: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case NOTIFICATION_GROUP: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case ALARM_GROUP: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    permissionRequestCode = -1;
    pendingRingtoneType = -1;
  }

  // endregion

  // region Private methods

  private static boolean isCachedFile(AudioCacheService cacheService, String filename) {
    // False for a missing service or an empty file name. Otherwise it reports whether the file
    // exists at the cache path.
    if (cacheService != null && filename != null && filename.length() > 0) {
      String path = cacheService.getCachePath(filename);
      File file = new File(path);

      return file.exists();
    }

    return false;
  }

  /**
   * Builds the share text and wraps it in listening_to. Title "Song" with artist "A", album "B"
   * and year "1999" gives "Song (A, B, 1999)"; album only gives "Song (B)"; year only gives "Song
   * (1999)". URL items get " " plus the URI appended, and an item with no title falls back to its
   * URI. Empty text is returned as it is, not wrapped.
   */
  private String formatNowPlaying(AudioItem item) {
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
          String details = title + " (";
          if (hasArtist) {
            details += artist;
            if (hasAlbum) {
              details += ", " + album;
            }
            if (hasYear) {
              details += ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details += year;
            }
          } else {
            details += album;
            if (hasYear) {
              details += ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  // The steps of showing a file's tags, called by Shoutcastradio_1628545428_b84b06ca7e_TrackInfoCallback and Shoutcastradio_1628545428_b84b06ca7e_ShowTrackInfoTask.
  void hideTrackInfoProgress() {
    trackInfoTask = null;
  }

  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  void resetTrackInfoState() {
    trackInfoItem = null;
  }

  /**
   * Clears the task and item at once, then posts the dialog switch to the handler, so callers on
   * other threads never touch dialogs directly.
   */
  void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setStreamTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog fields for a stream. A real info object puts its song title two line breaks
   * below the item title and builds five lines: online or offline (status 0 is offline), current
   * and unique listeners, peak, max and bitrate. Artist, album and year are cleared so those
   * sections hide.
   */
  private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
    String shoutcastText;
    if (info != null && info != StreamInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0 ?
              item.title + lineSeparator + lineSeparator + info.getSongTitle() :
              item.title;
      shoutcastText = new StringBuilder()
              .append(getString(info.status != 0 ?
                      R.string.metadata_status_online :
                      R.string.metadata_status_offline)).append(lineSeparator)
              .append(getString(R.string.metadata_current_listeners,
                      Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
              .append(getString(R.string.metadata_peak_listeners,
                      Integer.valueOf(info.peakListeners))).append(lineSeparator)
              .append(getString(R.string.metadata_max_listeners,
                      Integer.valueOf(info.maxListeners))).append(lineSeparator)
              .append(getString(R.string.metadata_bitrate,
                      Integer.valueOf(info.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Hands a loaded list to the service while keeping the playing track selected in it. The index
   * comes from the service's list when its item there still equals the playing item, otherwise by
   * finding the playing item in the loaded list, first as an item and then by uri.
   */
  private void updateServicePlaylist(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        // At both call sites the playlist field already is loadedPlaylist. A service list that
        // matches neither it nor the loaded list's identity is left untouched.
        if (!currentPlaylist.matches(playlist)) {
          if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          int currIndex = currentPlaylist.getCurrentIndex();
          if (currIndex == -1 ||
                  !AudioItem.areSame(currentPlaylist.getItem(currIndex), audioService.getCurrentItem())) {
            AudioItem currTrack = audioService.getCurrentItem();
            if (currTrack != null) {
              currIndex = loadedPlaylist.indexOf(currTrack);
              if (currIndex == -1) {
                currIndex = loadedPlaylist.indexOfUri(currTrack.uri);
              }
            } else {
              currIndex = -1;
            }
          }
          // An index not found (-1) is not set, so the loaded list keeps its own cursor.
          if (loadedPlaylist.isValidIndex(currIndex)) {
            loadedPlaylist.setCurrentIndex(currIndex);
          }
        }
        loadedPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    // The mode goes to the screen's list and the service's list, and is saved under PLAYLIST_MODE.
    // commit writes synchronously, so getPlaylistMode sees it at once.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist livePlaylist = null;
    if (audioService != null) {
      livePlaylist = audioService.getPlaylist();
    }
    if (livePlaylist != null) {
      livePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // The service is told through setRepeatMode, the local list through its field, and the mode is
    // saved as REPEAT_MODE for getDefaultRepeatMode.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast object is reused for every message, and its text is replaced before each show.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void showConfirmDialog(
          String message,
          DialogInterface.OnClickListener onClickListener,
          DialogInterface.OnCancelListener onCancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, onClickListener).
            setNegativeButton(android.R.string.cancel, onClickListener).
            setOnCancelListener(onCancelListener).
            create().show();
  }

  /**
   * Where the user lets go of the seek bar, the same share of the track is played from.
   */
  private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
    @Override
    AudioService getAudioService() {
      // Null while another list is active, so the seek bar can only seek this list's playback.
      return isCurrentPlaylistActive() ? audioService : null;
    }
  };

  /**
   * Reschedules itself every 1000 ms only while the service is playing, so the chain ends on pause
   * or stop. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int pos = audioService.getPosition();
          if (pos != -1) {
            setCurrentTimeText(TimeFormatter.format(pos));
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


  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only when playing and this list is active. Otherwise the play button
    // shows.
    boolean isNowPlaying = isPlaying && isCurrentPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isNowPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isNowPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isCurrentPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Below API 23 there is no runtime write-settings grant, so it counts as allowed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  // Checks the storage permission, then sets the track at the given index as ringtone,
  // notification or alarm sound depending on the context menu group.
  private void setAudioAsSound(int requestCode, int trackIndex) {
    // The pending pair is stored before any prompt, so onRequestPermissionsResult or a dialog
    // button can finish or clear it later.
    permissionRequestCode = requestCode;
    pendingRingtoneType = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                      }
                      case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Shoutcastradio_1628545428_b84b06ca7e.this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                permissionRequestCode);
                        break;
                      }
                      default: {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                      }
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                  }
                }
        );
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }

    // With storage already granted, the group maps straight to the RingtoneManager type and the
    // pending pair is cleared.
    switch (requestCode) {
      case RINGTONE_GROUP:
        setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case NOTIFICATION_GROUP:
        setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ALARM_GROUP:
        setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    permissionRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Sends the user to the system write-settings page for this package. onActivityResult, keyed on
   * WRITE_SETTINGS_REQUEST, continues or clears the pending action.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    permissionRequestCode = requestCode;
    pendingRingtoneType = trackIndex;
    showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                  }
                  default: {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
              }
            }
    );
  }

  private SharedPreferences getAudioPreferences() {
    // One private preferences file holds PLAYLIST_MODE and REPEAT_MODE for this screen's mode
    // helpers.
    return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * A saved preference wins. Otherwise the order is the screen's list mode, then the service's
   * mode, then SEQUENTIAL. valueOf throws for a stored name that ShuffleMode lacks.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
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

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // Also true when no TelephonyManager is available, so only a device reporting PHONE_TYPE_NONE
    // counts as having no phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private String getRingtoneTypeName(int ringtoneType) {
    int textId = 0;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        textId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        textId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        textId = R.string.alarm_sound;
        break;
      default:
        // Only the three RingtoneManager types are accepted. Any other value throws.
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(textId);
  }

  /**
   * Checks, in order: external storage mounted, a valid index, not a live stream, and telephony
   * for ringtones. It then asks SetRingtoneService to do the work, and SetRingtoneReceiver gets
   * the outcome.
   */
  private void setAsRingtoneType(int index, int ringtoneType) {
    if (isExternalStorageMounted() == false) {
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG
      ).show();
      return;
    }

    if (playlist != null) {
      AudioItem audioItem = null;
      if (playlist.isValidIndex(index)) {
        audioItem = playlist.getItem(index);
      }
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(
                  this,
                  getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                  Toast.LENGTH_LONG
          ).show();
          return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(
                  this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG
          ).show();
          return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      } else {
        Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG
        ).show();
      }
    } else {
      Toast.makeText(
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG
      ).show();
    }
  }

  private final static String LIST_INDEX = "listIndex";
  private static String PLAYER_STATE_KEY = "playerState";
  private static String CURRENT_TRACK_KEY = "currentTrack";

  private void saveScrollPosition() {
    if (layoutManager != null) {
      // The first fully visible row is stored, or 0 when no row is fully visible.
      int currItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      int lineNum = -1;
      if (currItem != -1) {
        lineNum = currItem;
      } else {
        lineNum = 0;
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX, lineNum);
          if (playlist != null) {
            String playbackState = playlist.playbackState.name();
            editor.putString(PLAYER_STATE_KEY, playbackState);
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private Playlist.RepeatMode getDefaultRepeatMode() {
    // OFF when nothing has been saved yet.
    return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  /**
   * Seeds the manager's static current playlist with a built list that has no tracks added here,
   * carrying name, source, modes and owner. The service fills it from the resource arrays and,
   * with SAVE_AFTER_EXPANDING, saves it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.class
    );

    // Create the playlist.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Shoutcastradio_1628545428_b84b06ca7e/radio_playlist_30";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();

    Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.setCurrentPlaylist(builder.build());

    // Initialize the intent extras.
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1628545428_b84b06ca7e_track_files);
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1628545428_b84b06ca7e_track_titles);
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1628545428_b84b06ca7e_track_descriptions);
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1628545428_b84b06ca7e_track_types);
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  private void restoreScrollPosition() {
    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    if (settings != null) {
      // Scrolls so the stored row is in view, or the first row when none was stored.
      int firstItem = settings.getInt(LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstItem);
      }
    }
  }

  private void startRefreshAnimation() {
    boolean saveProgress;
    // Without a menu item yet, the request is kept in progressActionPending so onCreateOptionsMenu
    // can start the spinner.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      saveProgress = false;
    } else {
      saveProgress = true;
    }
    progressActionPending = saveProgress;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressActionPending = false;
  }

  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once. Later calls only swap its playlist, so click and context
    // listeners stay attached.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1628545428_b84b06ca7e));
    } else {
      PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (audioListAdapter != null) {
        audioListAdapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      // Autoplays when the service is stopped, or when it is paused on another list (&& binds
      // tighter than ||). Example: paused on this same list means no autoplay. The index is
      // consumed either way.
      if (autoPlayTrackIndex >= 0) {
        boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else {
        if (!playFirstOnLoad) {
          return;
        }
        boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
          playTrack(0);
        }
      }
      playFirstOnLoad = false;
    }
  }

  private void applyThemeColor(int color) {
    // -1 asks for the theme's toolbar text colour. If the theme attribute is absent, primaryColor
    // keeps its earlier value.
    if (color == -1) {
      int flags = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (flags != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, flags));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }

    secondaryColor = primaryColor;
    int flags = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (flags != 0) {
      secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, flags), primaryColor);
    }

    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    playIcon = (ImageView)findViewById(R.id.pause);
    if (playIcon != null) {
      playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }
    TextView timeText = (TextView)findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(primaryColor);
    }
    playIcon = (ImageView)findViewById(R.id.stop);
    if (playIcon != null) {
      playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent(
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.action.SAVE",
            null,
            this,
            Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.class
    );
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The static current playlist is set to this list just before SAVE starts, under the shared
    // file name.
    Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void setCurrentTimeText(String text) {
    // The view is looked up lazily, so callers may run before the controls are bound.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void resetSeekBarAndTime() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void playTrack(int index) {
    if (playlist != null) {
      // The cursor moves first so the adapter and the service see the same current index.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ?
            (AudioItem)adapter.getItem(index) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
      startService(intent);
      // Forces updatePlaybackUi to set the title for the new track.
      trackTitleView = null;

      // If unbound, the play intent is also used to rebind. updatePlaybackUi then runs from
      // onServiceConnected instead of here.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void setTrackTitle(String newTitle) {
    // statusText updates even without a view, so the title survives recreation through the saved
    // state.
    statusText = newTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(newTitle);
    }
  }

  private void updatePlaybackUi() {
    // Only acts for this screen's list. The progress callback is removed before posting, so one
    // update chain runs at a time.
    if (audioService != null && isCurrentPlaylistActive()) {
      // See if we should display the track title and position.
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int pos = audioService.getPosition();
        String posString = pos != -1 ? TimeFormatter.format(pos) : "0:00";
        setCurrentTimeText(posString);
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent(
            "com.mivorio.dev513556.app519050.Shoutcastradio_1628545428_b84b06ca7e.PlaylistManager.action.LOAD",
            null,
            this,
            Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.class
    );
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager is given the largest age in milliseconds a stored list may have. onCreate passes
    // 0 while a track-info dialog is being restored.
    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  // endregion

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder serviceBinder = (ServiceBinder)service;
      // The binder exposes the service through serviceRef.get(). The null checks below cover a
      // service that is not available.
      audioService = (AudioService)serviceBinder.serviceRef.get();
      serviceBound = true;
      bindRequested = false;

      updatePlaybackUi();
      if (audioService != null && isCurrentPlaylistActive()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkController != null) {
            blinkController.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist livePlaylist = audioService.getPlaylist();
        // An empty service gets this list. If it already holds the same list, the screen adopts
        // the service's instance so rows show its current track.
        if (livePlaylist == null || livePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else {
          boolean isSameList = playlist.isSamePlaylist(livePlaylist);
          if (isSameList) {
            // Update the playlist to indicate the currently playing track.
            playlist = livePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (audioListAdapter != null) {
              audioListAdapter.setPlaylist(livePlaylist);
            }
          }
        }

        // An autoplay index takes precedence over playing the first track. Both are consumed once
        // used.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          playFirstOnLoad = false;
          return;
        }
        if (playFirstOnLoad) {
          playTrack(0);
          playFirstOnLoad = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder serviceBinder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
      cacheServiceBound = true;

      // The shared cache is switched to first, then this screen's own cache file is merged into
      // it, and only then is the sync started against the combined records.
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.mergeCache("Shoutcastradio_1628545428_b84b06ca7e_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Shoutcastradio_1628545428_b84b06ca7e.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      statusTracker = null;
    }
  };

  /**
   * Each tick shows or hides the time label and flips blinkVisible. It runs while playback is
   * paused, and the places that stop it make the label visible again.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
}
