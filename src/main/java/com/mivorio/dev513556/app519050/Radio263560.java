/*
 * Shows one radio station's track list in a RecyclerView and controls its playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks. When the
 * resource arrays mark the playlist as expandable, the list comes from the
 * Radio263560_PlaylistManager service, which loads, expands or saves it and answers with local
 * broadcasts. The playlist itself is passed back and forth through that manager's static
 * last-playlist slot, not inside the intents. Otherwise the list is built straight from the
 * arrays. Playback changes come back as AudioService broadcasts and through a once-a-second
 * polling runnable, which update the title, time, seek bar, play and pause buttons, and a blinking
 * time while paused. Binding and receiver registration happen in onStart and are undone in onStop,
 * so the service fields and receivers are only live between those two calls.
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

public class Radio263560 extends MivorioActivity
   implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ContextMenuListener
{
   /**
    * The same file name goes with every load, expand and save request, so all three read and write
    * one stored playlist.
    */
   private static final String PLAYLIST_FILE = "Radio263560_playlist.json";
   /**
    * Ids for the legacy showDialog and onCreateDialog pair. Preparing DIALOG_GETTING_TRACK_INFO in
    * onPrepareDialog is what starts the fetch, and DIALOG_TRACK_INFO shows the result.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * These codes are sent with the storage permission request and come back in
    * onRequestPermissionsResult. There, and in setRingtoneWithPermission, they pick which
    * RingtoneManager type is set.
    */
   private static final int PERMISSION_REQUEST_RINGTONE = 1;
   private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
   private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
   /**
    * Request code for the system write-settings screen. onActivityResult matches it to resume a
    * pending ringtone request.
    */
   private static final int CHANGE_WRITE_SETTINGS_REQUEST_CODE = 50;
   /**
    * Context menu group ids. onContextItemSelected switches on the group id, while each item's own
    * id carries the playlist index of the row.
    */
   private static final int MENU_GROUP_SET_RINGTONE = 1;
   private static final int MENU_GROUP_SET_NOTIFICATION = 2;
   private static final int MENU_GROUP_SET_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int MENU_GROUP_TRACK_INFO = 6;
   private static final int MENU_GROUP_CACHE_DOWNLOAD_PLAY = 11;
   private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
   private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
   private static final int MENU_GROUP_MEDIA_PLAY = 14;
   private static final int MENU_GROUP_MEDIA_RESUME = 15;
   private static final int MENU_GROUP_MEDIA_PAUSE = 16;
   private static final int MENU_GROUP_MEDIA_STOP = 17;
   private static final int MENU_GROUP_MEDIA_RESET = 18;
   private static final int MENU_GROUP_CACHE_DELETE_DOWNLOAD = 19;

   private static boolean _firstRunPending = true;
   /**
    * One checker shared by all instances; isParentReachable asks it about the "material" parent.
    */
   private static MivorioActivity.ParentChecker ThemeChecker = new MivorioActivity.ParentChecker();
   private int _toolbarColor;
   private String _statusText;
   /**
    * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding
    * between onStop and the next connection; every use checks it for null first.
    */
   private AudioService _service;
   private AudioServiceReceiver _audioServiceReceiver;
   /**
    * Takes bindService's return value in onStart and is set true again on connect. onStop unbinds
    * the cache connection only while it is true.
    */
   private boolean _cacheBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver _setRingtoneReceiver;
   private PlaylistManagerReceiver _playlistManagerReceiver;
   private LocalBroadcastManager _broadcastManager;
   /**
    * Started each time the cache service connects, and cancelled in onStop.
    */
   private CacheSyncTask _cacheSyncTask;
   private View trackInfoView;
   /**
    * The trackInfo fields hold the dialog contents and the pending fetch. onSaveInstanceState
    * writes them out and onCreate reads them back, so the dialogs survive recreation.
    */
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
    * Compared with a track uri in shouldFetchMetadata; a live stream whose uri equals it gets
    * empty metadata instead of a fetch. It is volatile, so a write from another thread is seen on
    * the UI thread.
    */
   volatile String lastBadHtml;
   /**
    * True when the resource arrays need the playlist manager to expand them. It decides whether
    * onStop saves the list and whether onRestart reloads it.
    */
   private boolean playlistExpandable;
   /**
    * When set with no autoPlayTrack pending, refreshList or onServiceConnected plays track 0 and
    * clears it. onCreate always starts it at false.
    */
   private boolean resumeFromStart;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Remembers a startProgressAction call made before the refresh menu item exists;
    * onCreateOptionsMenu replays it once the menu is built.
    */
   private boolean progressActionPending;
   /**
    * Whether the options menu keeps its refresh item. It is saved across recreation.
    */
   private boolean refreshNeeded;
   boolean showingTrackInfo;
   private Playlist _playlist;
   private TrackInfoHolder _cacheTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Passed to StationNames.getName to build the fallback share text when no track text is
    * available.
    */
   int stationId = -1;
   /**
    * A ringtone request waiting on a permission: its request code and track index, both -1 when
    * nothing waits. They survive the trip to the write-settings screen and are cleared on every
    * way out.
    */
   private int _permissionRequestCode = -1;
   private int _pendingRingtoneType = -1;
   private PlayerType _playerType = PlayerType.STREAM;
   private Toast _toast = null;
   private int _themeColor = -536870913;
   private int _accentColor = -536870913;
   /**
    * _serviceBinding is set before bindService is called, so onStart and playTrack do not bind
    * twice while a connection is pending. onStop clears both flags after unbinding.
    */
   private boolean _serviceConnected = false;
   private boolean _serviceBinding = false;
   private boolean _ringtoneEnabled = false;
   private boolean _notificationEnabled = false;
   private boolean _alarmEnabled = false;
   private boolean _shareEnabled = true;
   private boolean _shareOptionEnabled = true;
   /**
    * Visibility to apply on the next blink tick; each tick flips it.
    */
   private boolean _blinkVisible = false;
   /**
    * Built with no looper argument, so it posts to the thread that constructs the activity, which
    * is the main thread.
    */
   private final Handler _handler = new Handler();
   private int displayRotation = -1;
   /**
    * Index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is used once, by
    * refreshList or onServiceConnected, then reset to -1.
    */
   private int autoPlayTrack = -1;

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Registered in onStart for the two SetRingtoneService results; neither result changes anything
    * here.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // No action needed
         } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            // No action needed
         }
      }
   }

   /**
    * Receives the playlist manager's results. The playlist is not carried in the intent; it is
    * read from Radio263560_PlaylistManager.getLastPlaylist().
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         if ("com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before _playlist is replaced, so it compares the service's list with the
            // old one. A service with no playlist counts as playing, so the new list gets
            // installed there as well.
            boolean playingPlaylist = _service != null &&
                  (_service.getPlaylist() == null || _service.getPlaylist().isSamePlaylist(_playlist));
            // The stored repeat and shuffle choices override whatever modes the loaded list
            // carried.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            final Playlist playlist = Radio263560_PlaylistManager.getLastPlaylist();

            if (playlist != null) {
               _playlist = playlist;
               _playlist.repeatMode = repeatMode;
               _playlist.shuffleMode = shuffleMode;
               // The service sync runs before refreshList, so an index copied from the service is
               // in place when the adapter redraws.
               syncServicePlaylist(_playlist);
               refreshList();
               // Writes the list back so the file holds the modes just applied.
               savePlaylistToFile();

               if (playingPlaylist) {
                  _service.setPlaylist(_playlist);
                  _service.playerType = 3;
               }

               refreshPlaybackUi();

               // The new list's views must show the paused state again, because the blinking is
               // tied to the controls and not to the list.
               if (_service != null && isPlayingPlaylist() && _service.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // If the stored file cannot be used, the list is rebuilt from the resource arrays;
            // expandPlaylist also starts the progress spinner.
            expandPlaylist();
         } else if ("com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handover as PLAYLIST_LOADED, but with no save here, because expandPlaylist
            // already asked the manager to save after expanding. There is no UI refresh either.
            // The spinner stops even when no playlist came back.
            boolean playingPlaylist = _service != null &&
                  (_service.getPlaylist() == null || _service.getPlaylist().isSamePlaylist(_playlist));
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            final Playlist playlist = Radio263560_PlaylistManager.getLastPlaylist();

            if (playlist != null) {
               _playlist = playlist;
               _playlist.repeatMode = repeatMode;
               _playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(_playlist);
               refreshList();

               if (playingPlaylist) {
                  _service.setPlaylist(_playlist);
                  _service.playerType = 3;
               }
            }

            stopProgressAction();
         } else if ("com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // NOP
         } else if ("com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra holds a PlaylistStatus name, and valueOf throws for a name not in
            // that enum. Only ERROR_EXPANDING stops the spinner; other errors leave it as it is.
            final String statusCode = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");

            if (statusCode != null) {
               final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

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

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
      }
   }

   /**
    * Applies AudioService broadcasts to the controls. It returns early unless the service is
    * playing this activity's playlist, so playback started elsewhere does not change these views.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         if (!isPlayingPlaylist()) {
            return;
         }

         if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
            final String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
            intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
            // The broadcast must carry a valid PlaybackState name in STATE; valueOf throws
            // otherwise.
            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

            switch (state) {
               // While preparing, the buttons already show the playing state with pause visible,
               // and the time is reset to 0:00 before the first position arrives.
               case Preparing:
                  if (_service != null) {
                     setTrackTitle(_service.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  break;
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();

                  // The title is blanked unless it already shows the no-track text, so that
                  // message stays.
                  if (_statusText != null && !_statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }

            // Rows draw their own per-track play state, so every state change redraws the whole
            // list. This relies on recyclerView having been set in onCreate.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
            // The position is used directly as seek bar progress and also formatted by
            // TimeFormatter for the time label. If the seek bar is not found, only the label
            // changes.
            if (seekBar != null) {
               final int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            } else {
               final int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
               setCurrentTime(TimeFormatter.format(position));
            }
         } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");

            // Null or empty text becomes the no-track string. Non-empty text that arrives while
            // stopped is blanked unless the title already shows no-track. For example, stopped
            // with title "Song A" and new text "Song B" gives an empty title.
            if (nowPlayingText != null && nowPlayingText.length() != 0) {
               if (_service != null && _service.getState() == AudioService.PlaybackState.Stopped && _statusText != null && !_statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            } else {
               nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {

         } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
            final String errorMsg = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");

            // A missing message leaves the current title as it is.
            if (errorMsg != null) {
               setTrackTitle(errorMsg);
            }
         }
      }
   }

   private ServiceConnection _audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
         // The service instance is taken from the binder's serviceRef. _serviceConnected is set
         // even if that yields null; later code checks _service itself.
         _service = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
         _serviceConnected = true;

         refreshPlaybackUi();

         if (_service != null && isPlayingPlaylist() && _service.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         // Reconciles playlists. If the service holds a non-empty list equal to ours, its instance
         // is adopted so both share one index and state. A different non-empty list is left alone.
         // A missing or empty one is given ours.
         if (_playlist != null && _service != null) {
            final Playlist playlistCopy = _service.getPlaylist();

            if (playlistCopy != null && playlistCopy.size() != 0) {
               if (_playlist.isSamePlaylist(playlistCopy)) {
                  _playlist = playlistCopy;
                  _service.playerType = 3;
                  _service.setAutoPlay(false);
                  // Update adapter view so it can deal with play buttons
                  final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.setPlaylist(playlistCopy);
                  }
               }
            } else {
               _service.setPlaylist(_playlist);
               _service.playerType = 3;
               _service.setAutoPlay(false);
            }

            // Begin playing track (if autoplay is set)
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
      public final void onServiceDisconnected(final ComponentName componentName) {
         // Only the flag is cleared; _service keeps its last reference until onDestroy.
         _serviceConnected = false;
      }
   };

   private ServiceConnection _audioCacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
         _cacheBound = true;
         // Switches to the shared cache file, then merges this station's file into it. After that,
         // a CacheSyncTask reconciles the playlist's entries with the result.
         audioCacheService.switchCache("audio_cache.dat");
         audioCacheService.mergeCache("Radio263560_cache.dat");
         _cacheSyncTask = new CacheSyncTask();
         _cacheSyncTask.radio = Radio263560.this;
         _cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(final ComponentName componentName) {
         _cacheBound = false;
         _cacheTask = null;
      }
   };

   /**
    * A background pass over the playlist that brings cache entries in line with the files on disk
    * and, when the audio service is known, with the current playback. It reads the activity's
    * fields directly through radio. It returns whether any entry changed, so onPostExecute can
    * decide whether to redraw the list.
    */
   final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
      Radio263560 radio;

      @Override
      protected final Boolean doInBackground(final Object[] proto) {
         boolean changed = false;
         final Playlist currentPlaylist = radio._playlist;
         final AudioCacheService cache = radio.audioCacheService;

         // With no playlist or no cache service, nothing is checked and false is returned.
         if (currentPlaylist != null && cache != null) {
            // Network state is read once per pass; QUEUED entries are re-queued only when it says
            // connected.
            final boolean downloadAllowed = NetworkState.isConnected();
            String uri;
            CacheItem cacheItem;
            CacheItem.CacheState cacheState;

            // With a service, the pass also sets the playing track's state and stops stale ones.
            // Without a service, only the file checks below run.
            final AudioService service = radio._service;
            if (service != null) {
               boolean playingPlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
               AudioItem trackItem;

               // AudioItem.empty() replaces the current item when another playlist is playing, so
               // matching against it reflects that no track of this list is playing.
               if (playingPlaylist) {
                  trackItem = service.getCurrentItem();
               } else {
                  trackItem = AudioItem.empty();
               }
               int trackCount = currentPlaylist.size();

               for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                  AudioItem track = currentPlaylist.getItem(i);

                  if (track != null) {
                     uri = track.uri;
                     // Sync track with audio cache
                     boolean matched = track.matches(trackItem);

                     if (cache.contains(uri)) {
                        cacheItem = cache.getCacheItem(uri);

                        // An entry flagged cached loses the flag when its file is gone. A
                        // DOWNLOADED entry without the flag gets it if its file exists, and
                        // otherwise is reset to NONE.
                        if (cacheItem.cached) {
                           if (!radio.cacheFileExists(cache, cacheItem.fileName)) {
                              cache.setCached(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (radio.cacheFileExists(cache, cacheItem.fileName)) {
                              cache.setCached(uri, true);
                           } else {
                              cache.setState(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        cacheState = cacheItem.state;

                        // Re-queueing is limited to downloadable tracks that are not live streams.
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                           if (track.isDownloadable()) {
                              if (!track.type.isLiveStream()) {
                                 cache.queueDownload(track.uri);
                              }
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                              cacheState == CacheItem.CacheState.STREAMING) &&
                              (!playingPlaylist || !matched)) {
                           cache.setState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // Set state to playing for current playing track
                     if (playingPlaylist && matched) {
                        if (service.isPlaying()) {
                           if (service.isStreaming()) {
                              cache.setState(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              cache.setState(uri, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if (service.isPaused()) {
                           cache.setState(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // With no service known, only the file-existence checks are done.
               int trackCount = currentPlaylist.size();

               for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                  AudioItem track = currentPlaylist.getItem(i);

                  if (track != null) {
                     uri = track.uri;
                     // Sync track with audio cache

                     if (cache.contains(uri)) {
                        cacheItem = cache.getCacheItem(uri);

                        if (cacheItem.cached) {
                           if (!radio.cacheFileExists(cache, cacheItem.fileName)) {
                              cache.setCached(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (radio.cacheFileExists(cache, cacheItem.fileName)) {
                              cache.setCached(uri, true);
                           } else {
                              cache.setState(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         } else if (radio._playlist != null) {
            final AudioCacheService cacheService = radio.audioCacheService;
         }

         return changed;
      }

      @Override
      protected final void onPostExecute(final Boolean changed) {
         // Refresh recycler view
         if (!isCancelled() && changed && radio.recyclerView != null) {
            final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }

   /**
    * Each tick applies _blinkVisible to the time label and then flips it, so the label alternates
    * between shown and hidden. stopBlinking makes it visible again after stopping the timer.
    */
   private BlinkTimer _blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(_blinkVisible ? View.VISIBLE : View.INVISIBLE);
            _blinkVisible = !_blinkVisible;
         }
      }
   });

   /**
    * Where the user lets go of the seek bar, the same share of the track is played from.
    */
   private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
      @Override
      AudioService getAudioService() {
         return isPlayingPlaylist() ? _service : null;
      }
   };
   /**
    * Polls the service position. It reposts itself a second later only while the service is
    * playing, so the chain ends by itself after pause or stop. A position of -1 shows 0:00. With
    * no seek bar it posts through the time label instead.
    */
   private Runnable _progress = new Runnable() {
      @Override
      public final void run() {
         if (_service != null) {
            if (seekBar != null) {
               final int position = _service.getPosition();

               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if (_service.isPlaying()) {
                  seekBar.postDelayed(_progress, 1000L);
               }
            } else {
               final int position = _service.getPosition();

               if (position != -1) {
                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  setCurrentTime("0:00");
               }

               if (_service.isPlaying()) {
                  currentTimeView.postDelayed(_progress, 1000L);
               }
            }
         }
      }
   };

   /**
    * The request code and track index are stored first, so the dialog callbacks and
    * onRequestPermissionsResult can find them. If storage permission is missing, a rationale
    * dialog may come before the system request, and the result arrives in
    * onRequestPermissionsResult. If it is already granted, the ringtone is set now and the pending
    * state is cleared.
    */
   private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
      _permissionRequestCode = requestCode;
      _pendingRingtoneType = trackIndex;

      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         boolean reason = ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE);

         if (reason) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(final DialogInterface dialog, final int which) {
                        // Only OK goes on to the system request, using the stored code. Cancel and
                        // any other button drop the pending request.
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Radio263560.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    _permissionRequestCode);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              _permissionRequestCode = -1;
                              _pendingRingtoneType = -1;
                              break;
                           default:
                              _permissionRequestCode = -1;
                              _pendingRingtoneType = -1;
                              break;
                        }
                     }
                  }, new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(final DialogInterface dialog) {
                        _permissionRequestCode = -1;
                        _pendingRingtoneType = -1;
                     }
                  });
         } else {
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }
      } else {
         switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
               setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case PERMISSION_REQUEST_ALARM_SOUND:
               setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         _permissionRequestCode = -1;
         _pendingRingtoneType = -1;
      }
   }

   private void setRingtone(final int index, final int ringtoneType) {
      // Checks run in this order: storage mounted, playlist present, index valid, not a live
      // stream, and, for the ringtone type only, telephony present. Notification and alarm sounds
      // skip the telephony check. When all pass, SetRingtoneService gets the item, the playlist
      // folder and the type.
      if (isExternalStorageMounted()) {
         if (_playlist != null) {
            AudioItem item;

            if (_playlist.isValidIndex(index)) {
               item = _playlist.getItem(index);
            } else {
               item = null;
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  // Live streams can't be used as a ringtone or alarm sound
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else {
                  if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                     final Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", _playlist.folder);
                     intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  } else {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to display names used in the error toasts. Any other
    * type throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(final int ringtoneType) {
      final int resId;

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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return getString(resId);
   }

   /**
    * The maximum age goes to the manager unchanged. onCreate passes 86400000 ms, which is 24
    * hours, in the normal case and 0 when a track-info dialog is being restored. onRestart passes
    * 24 hours.
    */
   private void loadPlaylist(final long maxAgeMillis) {
      final Intent loadIntent = new Intent("com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.action.LOAD",
            null, this, Radio263560_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * Sends the manager an empty playlist shell through its static slot, carrying the name, source,
    * owner class and modes. The resource array ids go in the intent for the manager to fill the
    * shell from, with a save-after-expanding flag. Repeat is forced to OFF here;
    * PlaylistManagerReceiver re-applies the stored repeat mode when EXPANDED arrives.
    */
   private void expandPlaylist() {
      final Intent expandIntent = new Intent("com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio263560_PlaylistManager.class);
      final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Radio263560/radio_playlist_96";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();
      Radio263560_PlaylistManager.setLastPlaylist(builder.build());
      expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263560_track_files);
      expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263560_track_titles);
      expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263560_track_descriptions);
      expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263560_track_types);
      expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      startProgressAction();
   }

   private void savePlaylistToFile() {
      final Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.action.SAVE",
            null, this, Radio263560_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      // The manager reads the playlist from its static slot, so the slot must be set before the
      // save request is sent.
      Radio263560_PlaylistManager.setLastPlaylist(_playlist);
      startService(saveIntent);
   }

   /**
    * If the options menu is not built yet, the request is only remembered and onCreateOptionsMenu
    * replays it.
    */
   private void startProgressAction() {
      boolean pending;

      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         pending = false;
      } else {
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

   /**
    * Creates the adapter the first time, and later just swaps its playlist. It then scrolls to the
    * saved position and handles any pending autoplay. Autoplay starts only when the service is
    * stopped, or paused on another list, so current playback is not interrupted. autoPlayTrack is
    * cleared even when nothing plays. With no service yet, both autoplay fields stay for
    * onServiceConnected.
    */
   private void refreshList() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this,
               this, _playlist, R.layout.audio_list_row_radio263560));

      } else {
         // update data to refresh view
         final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

         if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(_playlist);
         }
      }
      restoreListIndex();

      if (_playlist != null && _service != null) {
         if (autoPlayTrack >= 0) {
            boolean playingPlaylist = _playlist.isSamePlaylist(_service.getPlaylist());

            if (_service.isStopped() ||
                  (_service.isPaused() && !playingPlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (resumeFromStart) {
            boolean playingPlaylist = _playlist.isSamePlaylist(_service.getPlaylist());

            if (_service.isStopped() ||
                  (_service.isPaused() && !playingPlaylist)) {
               playTrack(0);
            }
         } else {
            return;
         }
         resumeFromStart = false;
      }
   }

   private SharedPreferences getAudioPreferences() {
      // Uses a named preferences file, separate from the activity-private file that
      // restoreListIndex and saveListState use.
      return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The stored preference comes first, and valueOf throws if it holds an unknown name. After that
    * come the current playlist's mode, then the service's, then SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      final String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
      if (saved != null) {
         mode = Playlist.ShuffleMode.valueOf(saved);
      }

      if (mode == null) {
         if (_playlist != null) {
            mode = _playlist.shuffleMode;
         } else if (_service != null) {
            mode = _service.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   private Playlist.RepeatMode getRepeatMode() {
      // Falls back to OFF when nothing is stored; an unknown stored name throws in valueOf.
      return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
   }

   /**
    * Sets the mode on both this activity's playlist and the service's active one, which may be the
    * same object. It then persists it with commit, which writes synchronously. A null or empty
    * toast text shows nothing.
    */
   private void setShuffleMode(final Playlist.ShuffleMode mode,
         final String toastText) {
      if (_playlist != null) {
         _playlist.shuffleMode = mode;
      }
      final Playlist activePlaylist = _service != null ? _service.getPlaylist() : null;

      if (activePlaylist != null) {
         activePlaylist.shuffleMode = mode;
      }
      final SharedPreferences prefs = getAudioPreferences();

      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * The service gets the new mode through its setter rather than a direct field write, and the
    * local playlist field is set too.
    */
   private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
      if (_service != null) {
         _service.setRepeatMode(mode);
      }

      if (_playlist != null) {
         _playlist.repeatMode = mode;
      }
      final SharedPreferences prefs = getAudioPreferences();

      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * The check used throughout to tell whether the service is playing this activity's list rather
    * than another one.
    */
   private boolean isPlayingPlaylist() {
      return _service != null && _playlist != null &&
            _playlist.isSamePlaylist(_service.getPlaylist());
   }

   /**
    * One click listener serves both OK and Cancel, and tells them apart by its which argument.
    * Dismissing by back or outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(final String message,
         final DialogInterface.OnClickListener onOkClickListener,
         DialogInterface.OnCancelListener cancelListener) {
      final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message).setPositiveButton(android.R.string.ok, onOkClickListener)
            .setNegativeButton(android.R.string.cancel, onOkClickListener)
            .setOnCancelListener(cancelListener)
            .create();

      dialog.show();
   }

   private boolean canWriteSettings() {
      // Before API 23 there is no separate write-settings permission, so the check always passes
      // there.
      return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
            Settings.System.canWrite(this);
   }

   private boolean hasTelephony() {
      final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
      // A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts as
      // no telephony.
      return (telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Stores the pending request, then asks the user to open the system write-settings screen for
    * this package. The answer comes back through onActivityResult, which resumes the request if
    * the permission was granted.
    */
   private void requestWriteSettings(final int requestCode, final int trackIndex) {
      _permissionRequestCode = requestCode;
      _pendingRingtoneType = trackIndex;
      final String message = getString(R.string.write_settings_permission_request);
      final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  final Intent changeIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  changeIntent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                  startActivityForResult(changeIntent, CHANGE_WRITE_SETTINGS_REQUEST_CODE);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
                  _permissionRequestCode = -1;
                  _pendingRingtoneType = -1;
                  break;
               default:
                  _permissionRequestCode = -1;
                  _pendingRingtoneType = -1;
                  break;
            }
         }
      };
      final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(final DialogInterface dialog) {
            _permissionRequestCode = -1;
            _pendingRingtoneType = -1;
         }
      };
      showConfirmDialog(message, onClickListener, onCancelListener);
   }

   /**
    * Reads the 'listIndex' value from preferences and
    * scrolls the RecyclerView to that position.
    */
   private void restoreListIndex() {
      // Reads from the activity-private preferences, defaulting to position 0 when nothing has
      // been saved.
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs == null) {
         return;
      }

      int savedIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
         layoutManager.scrollToPosition(savedIndex);
      }
   }

   /**
    * Saves the first fully visible row, using 0 when none is fully visible, together with the
    * playlist's playback state and current index. Nothing is saved before the layout manager
    * exists.
    */
   private void saveListState() {
      int firstPosition;

      if (layoutManager != null) {
         firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (firstPosition == RecyclerView.NO_POSITION) {
            firstPosition = 0;
         }
      } else {
         return;
      }
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs == null) {
         return;
      }
      SharedPreferences.Editor editor = prefs.edit();

      if (editor == null) {
         return;
      }
      editor.putInt("listIndex", firstPosition);

      if (_playlist != null) {
         editor.putString("playerState", _playlist.playbackState.name());
         editor.putInt("currentTrack", _playlist.getCurrentIndex());
      }
      editor.commit();
   }

   private void applyTheme(final int assetColor) {
      // -1 means take the text color from the toolbar theme. If that theme cannot be resolved, the
      // previous _themeColor stays. Any other value is used as is.
      if (assetColor == -1) {
         final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

         if (toolbarThemeResId != 0) {
            _themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
         }
      } else {
         _themeColor = assetColor;
      }
      // The accent starts equal to the theme color and is replaced when the toolbar theme supplies
      // one.
      _accentColor = _themeColor;
      final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

      if (toolbarThemeResId != 0) {
         _accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), _themeColor);
      }
      // Tint media buttons using asset color
      final ImageView playImageView = (ImageView) findViewById(R.id.play);

      if (playImageView != null) {
         playImageView.setColorFilter(_themeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

      if (pauseImageView != null) {
         pauseImageView.setColorFilter(_themeColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView trackTitleView = (TextView) findViewById(R.id.track_title);

      if (trackTitleView != null) {
         trackTitleView.setTextColor(_themeColor);
      }
      final TextView currentTimeView = (TextView) findViewById(R.id.time_current);

      if (currentTimeView != null) {
         currentTimeView.setTextColor(_themeColor);
      }
      final ImageView stopImageView = (ImageView) findViewById(R.id.stop);

      if (stopImageView != null) {
         stopImageView.setColorFilter(_themeColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Builds "title (album, artist, year)" from the fields that are present, adds the uri when it
    * is shareable, and wraps the whole in the listening_to string. For example, title "Song", no
    * album, artist "Band", year "1999" gives "Song (Band, 1999)". With no title, the bare uri is
    * used. An empty result returns "", so callers fall back to the station name.
    */
   private String getShareText(final AudioItem item) {
      String text = "";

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
               String details = title + " (";

               if (hasAlbum) {
                  details += album;
                  if (hasArtist) {
                     details += ", " + artist;
                  }
                  if (hasYear) {
                     details += ", " + year;
                  }
               } else if (hasArtist) {
                  details += artist;
                  if (hasYear) {
                     details += ", " + year;
                  }
               } else if (hasYear) {
                  details += year;
               }
               title = details + ")";
            }

            if (item.hasShareableUri()) {
               text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
               text = title;
            }
         } else {
            final String url = item.uri;
            if (url != null && url.length() > 0) {
               text = item.uri;
            }
         }
      }

      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

   /**
    * One Toast is reused, so a new message replaces the one showing instead of waiting behind it.
    * Null or empty text is ignored.
    */
   private void showToast(final String s) {
      if (s != null && s.length() > 0) {
         if (_toast == null) {
            _toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (_toast != null) {
            _toast.setText(s);
            _toast.show();
         }
      }
   }

   private void setCurrentTime(final String timeText) {
      // The label is looked up lazily and kept; the lookup repeats only while it is not found.
      if (currentTimeView == null) {
         currentTimeView = ((TextView) findViewById(R.id.time_current));
      }

      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   private void setTrackTitle(final String title) {
      // _statusText is recorded even when the view is missing, because it is saved in the instance
      // state and compared by the receivers.
      _statusText = title;

      if (trackTitleView == null) {
         trackTitleView = ((TextView) findViewById(R.id.track_title));
      }

      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void resetProgress() {
      // onStop nulls seekBar, so it is looked up again here when needed.
      if (seekBar == null) {
         seekBar = ((SeekBar) findViewById(R.id.seekbar));
      }

      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   private void startBlinking() {
      if (_blinkTimer != null) {
         _blinkTimer.start();
      }
   }

   private void stopBlinking() {
      if (_blinkTimer != null && currentTimeView != null) {
         _blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Sets the playlist index first, then takes the item from the adapter; nothing is played
    * without an adapter item and a service. Clearing trackTitleView makes refreshPlaybackUi fetch
    * the now-playing title again. If the service is not connected, the play intent is also used to
    * bind, and the connection callback refreshes the UI. This needs recyclerView to be set.
    */
   private void playTrack(final int track) {
      if (_playlist != null) {
         _playlist.setCurrentIndex(track);
      }
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = null;

      if (adapter != null) {
         item = (AudioItem) adapter.getItem(track);
      }

      if (item != null && _service != null) {
         _service.setPlaylist(_playlist);
         _service.playerType = 3;
         _service.setAutoPlay(false);

         final Intent playIntent = new Intent(_service.getPlayAction(), null, this, _service.getClass());
         playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", track);

         startService(playIntent);
         trackTitleView = null;

         if (!_serviceConnected) {
            _serviceBinding = true;
            bindService(playIntent,
                  _audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   private void refreshPlaybackUi() {
      // Does nothing unless the service is playing this list. The title is only refreshed when
      // trackTitleView is null, which happens after playTrack or onStop.
      if (_service != null && isPlayingPlaylist()) {
         if (_service.hasCurrentTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(_service.getNowPlayingText());
            }
            final int currentPosition = _service.getPosition();
            final String timeText;

            if (currentPosition != -1) {
               timeText = TimeFormatter.format(currentPosition);
            } else {
               timeText = "0:00";
            }
            setCurrentTime(timeText);

            if (_service.isPlaying() && currentTimeView != null) {
               // Removing before posting keeps a single polling chain, even when this runs again
               // while one is already scheduled.
               currentTimeView.removeCallbacks(_progress);
               currentTimeView.postDelayed(_progress, 1000L);
            }
         } else {
            setCurrentTime("0:00");
         }
         updatePlayPauseButtons(_service.isPlaying());
      }
   }

   /**
    * Pause is shown only when playing and the service holds this list; otherwise play is shown.
    * For example, playing another station's list still shows play here.
    */
   private void updatePlayPauseButtons(final boolean playing) {
      boolean paused = false;

      if (playing) {
         if (isPlayingPlaylist()) {
            paused = true;
         }
      }

      if (playButton == null) {
         playButton = ((ImageButton) findViewById(R.id.play));
      }
      if (playButton != null) {
         if (paused) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = ((ImageButton) findViewById(R.id.pause));
      }
      if (pauseButton != null) {
         if (paused) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /** The track info helpers: the finished task is let go. */
   void hideTrackInfoProgress() {
      trackInfoTask = null;
   }

   /** No item is waiting for track info any more. */
   void resetTrackInfoState() {
      trackInfoItem = null;
   }

   void prepareTrackInfoDialog() {
      trackInfoScrollY = 0;
   }

   /**
    * Clears the fetch state now, then posts the dialog switch to _handler so it runs on the main
    * thread. The progress dialog is removed and the info dialog shown with scroll position 0.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
      trackInfoTask = null;
      trackInfoItem = null;

      if (_handler != null) {
         _handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               setTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               shouldFetchMetadata(item.uri);
            }
         });
      }
   }

   /**
    * StreamInfo.empty() and null both mean no metadata, leaving only the item title and no stream
    * section. With metadata, a non-empty song title is added below the item title after a blank
    * line. The stream section lists status, listeners, peak, maximum and bitrate, one per line.
    * Artist, album and year are always cleared, so those dialog sections stay hidden.
    */
   private void setTrackInfo(final AudioItem item, final StreamInfo metadata) {
      String shoutcastInfo;

      // StreamInfo.empty() is compared by reference; it means no metadata.
      if (metadata != null && metadata != StreamInfo.empty()) {
         final String lineSeparator = System.getProperty("line.separator");
         trackInfoTitle = metadata.getSongTitle().length() > 0
               ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
         shoutcastInfo = new StringBuilder()
               .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                     : R.string.metadata_status_offline)).append(lineSeparator)
               .append(getString(R.string.metadata_current_listeners,
                     Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_peak_listeners,
                     Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_max_listeners,
                     Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_bitrate,
                     Integer.valueOf(metadata.bitrate))).toString();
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

   private void syncServicePlaylist(final Playlist playlist) {
      // Aligns the service with a new instance of its list. If the service holds a list that
      // neither matches _playlist nor equals the new one, the method returns without touching the
      // service. Otherwise the new list's index is mapped from the service, its state copied, and
      // it is installed in the service.
      if (_service != null && playlist != null) {
         final Playlist serviceList = _service.getPlaylist();

         if (serviceList != null) {
            Playlist.prepare();

            if (!serviceList.matches((Object) _playlist)) {
               if (!serviceList.isSamePlaylist(playlist)) {
                  return;
               }
               int currentTrack = serviceList.getCurrentIndex();

               // The service's index is kept only if its item at that index is still the service's
               // current item. Otherwise the current item is found in the new list, first by item
               // and then by uri. For example, index 3 with the current track now at 5 in the new
               // list gives 5.
               if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), _service.getCurrentItem())) {
                  final AudioItem trackItem = _service.getCurrentItem();

                  if (trackItem != null) {
                     currentTrack = playlist.indexOf(trackItem);

                     if (currentTrack == -1) {
                        currentTrack = playlist.indexOfUri(trackItem.uri);
                     }
                  } else {
                     currentTrack = -1;
                  }
               }

               // An index of -1, or one that is out of range, leaves the new list's own current
               // index unchanged.
               if (playlist.isValidIndex(currentTrack)) {
                  playlist.setCurrentIndex(currentTrack);
               }
            }

            playlist.playbackState = _service.getState();
         }

         _service.setPlaylist(playlist);
         _service.playerType = 3;
      }
   }

   private boolean cacheFileExists(final AudioCacheService cacheService, final String fileName) {
      // A null or empty file name counts as missing, so its entry loses the cached flag.
      return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachePath(fileName)).exists();
   }

   private boolean shouldFetchMetadata(final String url) {
      // A null url, or one equal to lastBadHtml, is not fetched.
      return url != null && !url.equals(lastBadHtml);
   }

   private static String getAnalyticsEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   public final void onItemClick(final int position) {
      // Negative positions are ignored, so taps on rows without a position start nothing.
      if (position < 0) return;
      playTrack(position);

      // Track play
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio263560");
   }

   @Override
   public final void onCreateContextMenu(final ContextMenu contextMenu,
         final int index) {
      if (_playlist != null && _playlist.isValidIndex(index)) {
         final AudioItem item = _playlist.getItem(index);

         if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (_ringtoneEnabled && hasTelephony()) {
            contextMenu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
         }

         if (_notificationEnabled) {
            contextMenu.add(MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if (_alarmEnabled) {
            contextMenu.add(MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (_shareEnabled) {
            contextMenu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(final MenuItem item) {
      // An item id of -1 carries no track, so it goes straight to the superclass, as do unknown
      // groups.
      int trackIndex = item.getItemId();

      if (trackIndex != -1) {
         final int groupId = item.getGroupId();
         Intent intent = null;

         switch (groupId) {
            case MENU_GROUP_TRACK_INFO:
               if (_playlist != null) {
                  final AudioItem audioItem = _playlist.getItem(trackIndex);

                  if (audioItem != null) {
                     // Only records the item and shows the progress dialog; onPrepareDialog for
                     // that dialog starts the fetch.
                     trackInfoItem = audioItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;

            case MENU_GROUP_SET_RINGTONE:
               if (_ringtoneEnabled) {
                  // Write-settings access is checked first, then the storage permission, each with
                  // its own request and resume path.
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                  } else {
                     requestWriteSettings(PERMISSION_REQUEST_RINGTONE, trackIndex);
                  }
               }
               break;

            case MENU_GROUP_SET_NOTIFICATION:
               if (_notificationEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                  } else {
                     requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                  }
               }
               break;

            case MENU_GROUP_SET_ALARM:
               if (_alarmEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                  } else {
                     requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                  }
               }
               break;

            case MENU_GROUP_SHARE:
               if (_shareEnabled) {
                  String text;
                  final AudioItem audioItem;

                  if (_playlist != null) {
                     audioItem = _playlist.getItem(trackIndex);

                     if (audioItem != null) {
                        text = getShareText(audioItem);

                        // When the item gives no share text, the station name is shared instead.
                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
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

            // Builds a PendingIntent that plays this track from this playlist through
            // AudioService, including a nested PendingIntent that reloads the playlist file. It is
            // handed to the cache service with the download, to be run once the download finishes.
            // Each PendingIntent gets its own RequestCodes.next() value, so they are not merged
            // with earlier ones.
            case MENU_GROUP_CACHE_DOWNLOAD_PLAY: {
               // Play when download finished
               if (_playlist != null) {
                  final AudioItem audioItem = _playlist.getItem(trackIndex);

                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     int requestCode = RequestCodes.next();
                     final Playlist currentPlaylist = _playlist;
                     final String title = audioItem.title;
                     final Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                           null, this, AudioService.class);
                     playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                     playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                     if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
                              currentPlaylist.id);
                     }
                     playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                           Radio263560_PlaylistManager.getActionPrefix());

                     if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                     }
                     final Intent loadIntent = Radio263560_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                     playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                     final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                     if (pendingIntent != null) {
                        // When bound, the cache service is called directly; otherwise the same
                        // request goes to it as a started-service intent with the autoplay flag.
                        if (audioCacheService != null) {
                           audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                           final Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                           downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(downloadIntent);
                        }

                        // Track event
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio263560");
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            }

            case MENU_GROUP_CACHE_DOWNLOAD: {
               // Enqueue for download
               if (_playlist != null) {
                  final AudioItem audioItem = _playlist.getItem(trackIndex);

                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                     } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            }

            case MENU_GROUP_CACHE_CANCEL_DOWNLOAD: {
               // Remove from download queue
               if (_playlist != null && audioCacheService != null) {
                  final AudioItem audioItem = _playlist.getItem(trackIndex);

                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            }

            case MENU_GROUP_MEDIA_PLAY:
            case MENU_GROUP_MEDIA_RESUME: {
               playTrack(trackIndex);

               // Track event
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Radio263560");
               break;
            }

            case MENU_GROUP_MEDIA_PAUSE: {
               // Pause and stop apply only to the current track of the list the service is
               // playing; otherwise the choice does nothing.
               if (_service != null && _playlist != null
                     && _playlist.isSamePlaylist(_service.getPlaylist()) && _playlist.isCurrentIndex(trackIndex)) {
                  _service.playerType = 3;
                  _service.setAutoPlay(false);
                  final Intent pauseIntent = new Intent(_service.getPauseAction(), null,
                        this, _service.getClass());
                  startService(pauseIntent);
               }
               break;
            }

            case MENU_GROUP_MEDIA_STOP: {
               if (_service != null && _playlist != null
                     && _playlist.isSamePlaylist(_service.getPlaylist()) && _playlist.isCurrentIndex(trackIndex)) {
                  _service.playerType = 3;
                  _service.setAutoPlay(false);
                  final Intent stopIntent = new Intent(_service.getStopAction(), null,
                        this, _service.getClass());
                  startService(stopIntent);
               }
               break;
            }

            case MENU_GROUP_MEDIA_RESET: {
               // For the current track this stops playback and resets its saved progress to 0. For
               // any other track only the progress is reset, which needs the bound cache service.
               // The list is redrawn only when something changed.
               if (_service != null && _playlist != null) {
                  boolean changed = false;

                  if (_playlist.isSamePlaylist(_service.getPlaylist()) && _playlist.isCurrentIndex(trackIndex)) {
                     _service.playerType = 3;
                     _service.setAutoPlay(false);
                     _service.stopPlayback();

                     if (audioCacheService != null) {
                        audioCacheService.setProgress(_playlist.getUri(trackIndex), 0);
                     }
                     changed = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setProgress(_playlist.getUri(trackIndex), 0);
                     changed = true;
                  }

                  if (changed) {
                     // Update adapter view so it can deal with play buttons
                     final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }

            case MENU_GROUP_CACHE_DELETE_DOWNLOAD: {
               // Delete download
               if (_playlist != null) {
                  final AudioItem audioItem = _playlist.getItem(trackIndex);

                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        // When bound, the cache service deletes the download directly; otherwise a
                        // DELETE intent is sent.
                        audioCacheService.delete(audioItem.uri);
                     } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                     }
                  }
               }
               break;
            }

            default:
               return super.onContextItemSelected(item);
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio263560_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return ThemeChecker.isReachable(this, "material");
   }

   @Override
   public void onClick(final View view) {
      if (view == null) {
         return;
      }
      final int id = view.getId();

      if (id == R.id.play) {
         if (_service != null) {
            _service.setPlaylist(_playlist);
            _service.playerType = 3;
            final Intent playIntent = new Intent(_service.getPlayAction(), null, this, _service.getClass());
            // Starts from this list's current index, or 0 when there is no playlist.
            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", _playlist != null ? _playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            startService(playIntent);

            // Track play
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio263560");
         }
      } else if (id == R.id.pause) {
         if (_service != null) {
            startService(new Intent(_service.getPauseAction(), null, this, _service.getClass()));
         }
      } else if (id == R.id.stop) {
         if (_service != null) {
            startService(new Intent(_service.getStopAction(), null, this, _service.getClass()));
         }
      } else if (id == R.id.prev) {
         if (isPlayingPlaylist()) {
            startService(new Intent(_service.getPreviousAction(), null, this, _service.getClass()));
         } else if (_playlist != null) {
            _playlist.previous();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (isPlayingPlaylist()) {
            startService(new Intent(_service.getNextAction(), null, this, _service.getClass()));
         } else if (_playlist != null) {
            _playlist.next(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // getShuffleMode reads the stored preference first, so the toggle follows the saved
         // choice even when the list's own mode differs.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, based on the playlist's
         // repeat mode.
         switch (_playlist != null && _playlist.repeatMode != null ? _playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    * Builds the controls, restores state, reads the autoplay request and then obtains the
    * playlist. A busy manager means a load or expansion is already running, so only the flags and
    * spinner are restored. Otherwise an expandable list is loaded through the manager and a plain
    * one is built right here.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      _broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio263560_activity_title);

      final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.radio_controls);
         controlsStub.setInflatedId(View.NO_ID);

         // If inflating the control stub gives no view, the stub is hidden.
         if (controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = ((ImageButton) findViewById(R.id.play));
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = ((ImageButton) findViewById(R.id.pause));
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
         stopButton = ((ImageButton) findViewById(R.id.stop));
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
      if (seekBarView != null) {
         seekBarView.setOnSeekBarChangeListener(seekListener);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean trackInfoPending;

      if (savedInstanceState != null) {
         // A pending track-info dialog, or a fetch that was in progress, makes trackInfoPending
         // true; that picks a maximum age of 0 for the load below.
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

         if (trackInfoItem != null) {
            trackInfoPending = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         _statusText = savedInstanceState.getString("StatusText");

         if (_statusText != null) {
            setTrackTitle(_statusText);
         }
         progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      final Intent intent = getIntent();

      // Autoplay is read only on a fresh start, so recreating the activity does not start the
      // track again.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      resumeFromStart = false;

      if (!Radio263560_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio263560_track_types,
               R.array.Radio263560_track_files);

         if (playlistExpandable) {
            refreshNeeded = true;
            // 86400000 ms is 24 hours.
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         } else {
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Radio263560/radio_playlist_96";
            final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio263560_track_files,
                  R.array.Radio263560_track_titles,
                  R.array.Radio263560_track_descriptions,
                  R.array.Radio263560_track_types);
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
            trackBuilder.ownerClassName = getClass().getName();
            // The non-expandable list is built synchronously from the four resource arrays, and
            // refreshList shows it at once.
            _playlist = trackBuilder.build();
            refreshList();
         }
      } else {
         // On a fresh start during a running load, the flags are recomputed from the arrays. After
         // recreation they keep their restored values.
         if (savedInstanceState == null) {
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio263560_track_types,
                  R.array.Radio263560_track_files);
         }

         if (Radio263560_PlaylistManager.isExpanding(this)) {
            startProgressAction();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (defaultDisplay != null) {
         displayRotation = defaultDisplay.getRotation();
      }
      // -1 asks applyTheme for the toolbar theme's text color; onToolbarSwatchReady may apply a
      // color later.
      applyTheme(-1);
   }

   @Override
   protected Dialog onCreateDialog(final int id) {
      final Dialog dialog;

      switch (id) {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both closing paths clear showingTrackInfo, so the dialog is not shown
                        // again after recreation.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;

         case DIALOG_GETTING_TRACK_INFO: {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running fetch and removes the dialog, so the next request
            // creates a fresh one. Nothing happens when no task is running.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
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

   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      // Each section is shown only when its text is non-empty; otherwise its heading, divider and
      // text are all hidden. Nothing is filled in unless showingTrackInfo is set.
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleView != null) {
               titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                     : getString(R.string.track_has_no_title));
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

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

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null) {
                     // Restore the scroll position once the layout is done
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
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
      } else if (id == DIALOG_GETTING_TRACK_INFO) {
         // Picks a fetch by track kind: stream metadata for live streams, asset info for packaged
         // files, and a remote lookup for everything else. Each path returns early, so the closing
         // removal runs only when no item was waiting.
         final AudioItem item = trackInfoItem;

         if (item != null) {
            if (item.type.isLiveStream()) {
               // A stream whose uri equals lastBadHtml is not fetched again; the dialog opens at
               // once with empty metadata.
               if (shouldFetchMetadata(item.uri)) {
                  trackInfoItem = item;
                  final StreamInfoTask metadataTask = new StreamInfoTask(new Radio263560DownloadListener(this, item));
                  trackInfoTask = metadataTask;
                  metadataTask.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item, StreamInfo.empty());
               return;
            }
            trackInfoItem = item;
            final TrackInfoCallback trackInfoListener = new Radio263560TrackInfoCallback(this, item);

            if (item.isAsset()) {
               final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
               trackInfoTask = assetTask;

               try {
                  final String fileName = item.uri;
                  // The asset path is the playlist folder plus the file name. For example, folder
                  // "audio" and uri "a.mp3" give "audio/a.mp3", and an empty folder leaves
                  // "a.mp3".
                  final String folder = _playlist != null ? _playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                  final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
               } catch (IOException e) {
                  e.printStackTrace();
                  trackInfoTask = null;
                  trackInfoItem = null;

                  if (_handler != null) {
                     _handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           removeDialog(DIALOG_GETTING_TRACK_INFO);
                           setTrackInfo(item, null);
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(DIALOG_TRACK_INFO);
                        }
                     });
                  }
               }
               return;
            }
            final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
            return;
         }

         // With no item, the progress dialog is just removed on the handler's thread.
         if (_handler != null) {
            _handler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            });
         }
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onPause() {
      super.onPause();
      // The list position is saved each time the activity pauses, so refreshList can scroll back
      // to it.
      saveListState();
      retainingInstance = false;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onDestroy() {
      // Cancels any fetch and stops the blink timer before the activity goes, and drops the
      // service reference.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      if (_blinkTimer != null) {
         _blinkTimer.stop();
      }
      _service = null;
      super.onDestroy();
   }

   /**
    * Looks the seek bar up again after onStop cleared it, binds the audio service once, and binds
    * the cache service. It then registers the three local receivers and refreshes the controls
    * from the service.
    */
   @Override
   public void onStart() {
      super.onStart();

      _playerType = PodcastPreferences.getPlayerType(this);
      seekBar = ((SeekBar) findViewById(R.id.seekbar));

      // Bind to service so it can be managed
      if (!_serviceConnected && !_serviceBinding) {
         _serviceBinding = true;
         // The binding intent names the START action with the same player type that this
         // activity's play requests use.
         final Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START",
               null, this, AudioService.class);
         serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
         bindService(serviceIntent, _audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!_cacheBound) {
         // bindService returns false when binding fails, leaving _cacheBound false so onStop does
         // not unbind.
         _cacheBound = bindService(new Intent(this, AudioCacheService.class), _audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Register receivers to listen to incoming broadcasts
      if (_audioServiceReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         _audioServiceReceiver = new AudioServiceReceiver();

         if (_audioServiceReceiver != null) {
            _broadcastManager.registerReceiver(_audioServiceReceiver, filter);
         }
      }

      if (_setRingtoneReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         _setRingtoneReceiver = new SetRingtoneReceiver();

         if (_setRingtoneReceiver != null) {
            _broadcastManager.registerReceiver(_setRingtoneReceiver, filter);
         }
      }

      if (_playlistManagerReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev513556.app519050.Radio263560.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         _playlistManagerReceiver = new PlaylistManagerReceiver();

         if (_playlistManagerReceiver != null) {
            _broadcastManager.registerReceiver(_playlistManagerReceiver, filter);
         }
      }

      // While the service is not connected yet this returns without doing anything;
      // onServiceConnected refreshes again.
      refreshPlaybackUi();
   }

   /**
    * Undoes onStart: saves an expandable list unless a save is running, cancels the cache pass,
    * unbinds both services, unregisters the receivers, and stops polling, blinking and the
    * spinner.
    */
   @Override
   public void onStop() {
      super.onStop();

      if (playlistExpandable && !Radio263560_PlaylistManager.isSaving(this)) {
         savePlaylistToFile();
      }

      // Cancel cache sync
      if (_cacheSyncTask != null) {
         _cacheSyncTask.cancel(true);
         _cacheSyncTask = null;
      }
      if (_cacheBound) {
         unbindService(_audioCacheServiceConnection);
         _cacheBound = false;
         audioCacheService = null;
      }

      // Audio service
      if (_serviceConnected || _serviceBinding) {
         // Unbinding only when connected or binding avoids an IllegalArgumentException for a
         // connection that is not bound.
         unbindService(_audioServiceConnection);
         _serviceConnected = false;
         _serviceBinding = false;
      }

      if (_audioServiceReceiver != null) {
         _broadcastManager.unregisterReceiver(_audioServiceReceiver);
         _audioServiceReceiver = null;
      }

      if (_setRingtoneReceiver != null) {
         _broadcastManager.unregisterReceiver(_setRingtoneReceiver);
         _setRingtoneReceiver = null;
      }

      if (_playlistManagerReceiver != null) {
         _broadcastManager.unregisterReceiver(_playlistManagerReceiver);
         _playlistManagerReceiver = null;
      }

      if (currentTimeView != null) {
         currentTimeView.removeCallbacks(_progress);
      }
      // onServiceConnected starts it again after the next bind if playback is still paused.
      stopBlinking();

      // Clearing these makes the next lookups fetch fresh views, and a null title view makes
      // refreshPlaybackUi reload the title.
      trackTitleView = null;          // Refresh
      seekBar = null;                 // Refresh

      stopProgressAction();
   }

   @Override
   public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);

      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is taken only while the info dialog is showing; otherwise the key is
      // absent and onCreate reads 0.
      if (showingTrackInfo && trackInfoView != null) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
      outState.putString("StatusText", _statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks a configuration-change restart; onPause clears the mark.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Only expandable lists are re-synced with the manager on return. EXPANDED expands again, and
    * SAVED reloads the file with a 24-hour maximum age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.refresh();

         // Refresh list if the playlist was expanded
         final PlaylistStatus status = Radio263560_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      boolean handled = super.onPrepareOptionsMenu(menu);
      return handled;
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // The share entry is kept as an always-shown action with its icon, or removed entirely.
      if (_shareOptionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when refreshNeeded. A progress request made before the menu
      // existed is replayed now.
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
   public boolean onOptionsItemSelected(final MenuItem item) {
      boolean handled = false;
      final Playlist.RepeatMode selectedRepeatMode;
      final Playlist.ShuffleMode shuffleMode;

      switch (item.getItemId()) {
         // Shares the service's now-playing text plus the track uri when shareable. With no
         // current service track, it shares the playlist's current item. The station name is used
         // when both give nothing.
         case R.id.share:
            String contentType = "";

            // Share what's playing
            if (_service != null && _service.hasCurrentTrack()) {
               String trackTitle = _service.getNowPlayingText();

               if (trackTitle != null && trackTitle.length() > 0 &&
                     !trackTitle.equals(getString(R.string.no_track))) {
                  contentType = getString(R.string.listening_to, trackTitle);
               }
               final AudioItem audioItem = _service.getCurrentItem();

               if (audioItem != null && audioItem.hasShareableUri()) {
                  if (contentType.length() > 0) {
                     contentType += " ";
                  }
                  contentType += audioItem.uri;
               }
            } else if (_playlist != null && _playlist.getCurrentIndex() != -1) {
               contentType = getShareText(_playlist.getCurrentItem());
            }

            if (contentType.length() == 0) {
               contentType = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, contentType);
            startActivity(shareIntent);
            handled = true;
            break;

         // The shuffle choices leave handled false, so the superclass also receives them.
         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;

         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.stop:
            if (_service != null) {
               final Intent stopIntent = new Intent(_service.getStopAction(), null,
                     this, _service.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;

         case R.id.refresh:
            saveListState();
            expandPlaylist();
            handled = true;

            // Track refresh
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio263560");
            break;

         // Repeat choices apply only when a playlist exists; otherwise they fall through to the
         // superclass.
         case R.id.repeat_mode_off:
            selectedRepeatMode = Playlist.RepeatMode.OFF;
            if (_playlist != null) {
               setRepeatMode(selectedRepeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            selectedRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
            if (_playlist != null) {
               setRepeatMode(selectedRepeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            selectedRepeatMode = Playlist.RepeatMode.ONE_TRACK;
            if (_playlist != null) {
               setRepeatMode(selectedRepeatMode, null);
               handled = true;
            }
            break;

         default:
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onActivityResult(final int requestCode,
         final int responseCode, final Intent intent) {
      // Returning from the write-settings screen resumes the stored ringtone request only if
      // writing is now allowed and a request is pending. Otherwise the pending request is dropped.
      if (requestCode == CHANGE_WRITE_SETTINGS_REQUEST_CODE) {
         if (canWriteSettings()) {
            if (_permissionRequestCode != -1 && _pendingRingtoneType != -1) {
               setRingtoneWithPermission(_permissionRequestCode, _pendingRingtoneType);
            }
         } else {
            _permissionRequestCode = -1;
            _pendingRingtoneType = -1;
         }
      }
      super.onActivityResult(requestCode, responseCode, intent);
   }

   /**
    * A grant sets the stored track as the matching sound type. Whatever the result, the pending
    * request is cleared afterwards.
    */
   @Override
   public void onRequestPermissionsResult(final int requestCode,
         final String[] permissions,
         final int[] grantResults) {
      switch (requestCode) {
         case PERMISSION_REQUEST_RINGTONE:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(_pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(_pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case PERMISSION_REQUEST_ALARM_SOUND:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(_pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      _permissionRequestCode = -1;
      _pendingRingtoneType = -1;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
      // A background of -1 leaves the controls' background as it is. The foreground color goes to
      // applyTheme, where -1 again means the theme's text color.
      if (backgroundColor != -1) {
         _toolbarColor = backgroundColor;
         final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(_toolbarColor);
         }
      }
      applyTheme(foregroundColor);
   }

   @Override
   protected void setContentView() {
      // Called by the base activity to install the layout that the view lookups in onCreate depend
      // on.
      setContentView(R.layout.audio_main);
   }
}
