/*
 * Shows a radio playlist and drives playback of it through a bound audio service, while a second
 * bound cache service tracks downloads and cached files for the same tracks. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it, so every
 * service reference and receiver is valid only between those two calls. When the track arrays can
 * be expanded, the playlist comes from a playlist manager service: the activity sends LOAD, EXPAND
 * or SAVE intents and receives the result through PlaylistManagerReceiver, handing playlists over
 * through the manager's static current playlist. Play, pause, stop, previous and next become
 * intents to the audio service, and its broadcasts update the title, time, seek bar and play/pause
 * buttons. Context menu actions show track info through dialogs 2 and 3, share text, manage cache
 * entries, or set a track as a ringtone, notification or alarm sound once the needed permissions
 * are granted.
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

public class Radio262679 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Starts at -1, meaning unset; onCreate fills it from StationNames.getDefaultIndex, and the
    * share actions pass it to StationNames.getName to name the station when there is no track text
    * to share.
    */
   int titleResId = -1;

   /**
    * Set only by onToolbarSwatchReady when it receives a background other than -1, and then used
    * as the background of the music controls bar.
    */
   private int toolbarColor;
   /**
    * Static, so every instance of this activity shares one checker; isParentReachable asks it
    * about "material".
    */
   private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

   /**
    * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
    * under "StatusText", restored in onCreate, and compared with the no_track string to decide
    * whether a stop should blank the title.
    */
   private String statusText;

   /**
    * Together with pendingPermissionTrack, it carries the requested sound type (1 ringtone, 2
    * notification, 3 alarm, the same numbers used as context menu groups and permission request
    * codes) across permission dialogs and the system settings screen. -1 means nothing is pending,
    * and each outcome of the flow resets both fields to -1.
    */
   private int pendingPermissionType = -1;
   private int pendingPermissionTrack = -1;

   /**
    * Set when the audio service connects and cleared only in onDestroy, so it can outlive the
    * binding; most users check it for null first.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;

   /**
    * Must be assigned in onCreate before onStart, because onStart and onStop register and
    * unregister every receiver through it.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * The title and seek bar views are looked up lazily. onStop clears both, and playTrack clears
    * the title view so the next updatePlaybackUi looks it up again and rewrites the title.
    */
   private TextView trackTitleView;
   private TextView currentTimeView;
   private SeekBar seekBar;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * Read again from PodcastPreferences at every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast is created lazily and reused by showToast, so a new message replaces the shown text
    * instead of queuing a second toast.
    */
   private Toast toast = null;

   /**
    * Hold this value only until applyThemeColor, which runs at the end of onCreate, replaces them
    * with the toolbar theme colours.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;

   /**
    * serviceBound becomes true only when the connection arrives, while bindRequested becomes true
    * as soon as bindService is called. onStart binds only when both are false, and onStop unbinds
    * when either is true, so a bind still in flight is also undone.
    */
   private boolean serviceBound = false;
   private boolean cacheServiceBound = false;

   private boolean bindRequested = false;

   /**
    * These flags decide which context menu entries onCreateContextMenu adds and whether
    * onContextItemSelected acts on them. With these starting values, only the share entry and the
    * track info entry appear.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareInMenu = true;

   /**
    * Wires the activity to the bound audio service. The service may already hold a playlist,
    * possibly this one, and the activity has to adopt its state instead of replacing it.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // The binder carries a reference to the service; the null checks below cover a get() that
         // yields no service.
         audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
         serviceBound = true;
         // Redraws the controls before the playlist is handed over, so a service already playing
         // this playlist is shown at once.
         updatePlaybackUi();

         // A service that is paused on this playlist gets the blinking time display, the same as a
         // Paused broadcast would give it.
         if (audioService != null && isPlayingThisPlaylist()) {
            AudioService.PlaybackState audioState = audioService.getState();
            if (audioState == AudioService.PlaybackState.Paused) {
               if (blinkTimer != null) {
                  blinkTimer.start();
               }
            }
         }

         // When the service has no playlist or an empty one, it takes this one without autoplay.
         // When it already plays the same playlist, the activity takes over the service's
         // instance, so the current index and playback state are shared by both, and the adapter
         // shows that instance. A different playlist in the service is left untouched.
         if (playlist != null && audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist == null || audioPlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            else {
               if (playlist.isSamePlaylist(audioPlaylist)) {
                  playlist = audioPlaylist;

                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     ((PlaylistAdapter) adapter).setPlaylist(audioPlaylist);
                  }
               }
            }
            // Autoplay requests are consumed once, after the service is known. An explicit track
            // from the launch intent wins over the pending first-track request; for example,
            // AutoPlayTrack 4 plays track 4 and then resets the field to -1.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // Casts the same way as the audio connection and marks the cache service bound.
         audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
         cacheServiceBound = true;

         // The cache service is switched to the shared cache file first, and this activity's own
         // cache file is merged after it.
         audioCacheService.switchCache("audio_cache.dat");
         audioCacheService.mergeCache("Radio262679_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         cacheServiceBound = false;

         // playlistAdapter is cleared when the cache service goes away.
         playlistAdapter = null;
      }
   };

   /**
    * Where the user lets go of the seek bar, the same share of the track is played from.
    */
   private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
      @Override
      AudioService getAudioService() {
         // The listener gets a service only while this activity's playlist is the one in the
         // service, so moving the bar does not seek another playlist's track.
         return isPlayingThisPlaylist() ? audioService : null;
      }
   };
   /**
    * Shows the playback position once a second. It posts itself again only while the service
    * reports playing, so it stops on pause or stop and has to be restarted, which updatePlaybackUi
    * does. It uses the seek bar as the posting view when one exists, otherwise the time text view.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               // A position of -1 means there is no position; the time then reads "0:00" rather
               // than a formatted value.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
               return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
               setCurrentTime(TimeFormatter.format(position));
            } else {
               setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
               currentTimeView.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Turns audio service broadcasts into UI updates. Every broadcast is ignored while the service
    * holds some other playlist, so this screen never shows another playlist's state.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }
         if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
            // The STATE extra must hold a PlaybackState constant name, because valueOf below
            // accepts nothing else.
            String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
            intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

            switch (AudioService.PlaybackState.valueOf(state)) {
               // Playing ends any pause blinking. The time view is forced visible, because the
               // blink may have left it invisible.
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  if (blinkTimer != null && currentTimeView != null) {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;

               // Paused shows the play button and starts blinking the time.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
                  break;

               // Preparing means a new track is starting, so the title comes from the service and
               // the seek bar and time go back to zero.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinkTimer != null && currentTimeView != null) {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;

               case Stopped:
                  // onStop clears the seek bar reference, so a Stopped broadcast that arrives
                  // after a restart looks the view up again before resetting it.
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null && currentTimeView != null) {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // The title is blanked on stop unless it currently shows the no_track text,
                  // which is kept.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               default:
                  break;
            }
            // Rows show per-track playback state, so the whole list is redrawn after every state
            // change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
            // With or without a seek bar, the time text always follows the broadcast position; the
            // seek bar is updated only when it exists.
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               String position = TimeFormatter.format(seekPosition);
               setCurrentTime(position);
            } else {
               int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
               String position = TimeFormatter.format(seekPosition);
               setCurrentTime(position);
            }
         } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
            // An empty or missing text shows no_track. While the service is stopped, any other
            // text becomes empty unless the title already shows no_track, matching what the
            // Stopped case does.
            if (nowPlaying == null || nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            }
            setTrackTitle(nowPlaying);
         } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                 && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
            if (error != null) {
               setTrackTitle(error);
            }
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
         if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the playlist manager's results. LOADED and EXPANDED both install the manager's
    * current playlist, NOT_LOADED asks for an expansion, and an ERROR while expanding stops the
    * refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // playing becomes true when the service has no playlist or has the same one, and stays
         // false without a service. Only then is the service handed the newly loaded playlist
         // below.
         boolean playing = false;
         if ("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (audioService != null) {
               Playlist audioPlaylist = audioService.getPlaylist();
               if (audioPlaylist != null && ! audioPlaylist.isSamePlaylist(playlist)) {
                  playing = false;
               }
               else {
                  playing = true;
               }
            }
            // Stored repeat and shuffle preferences override whatever modes the loaded playlist
            // carried; repeat defaults to OFF when nothing is stored.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                    getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            Playlist.ShuffleMode shuffleMode = getPlayMode();

            // The loaded playlist is handed over through the manager's static field, not through
            // the broadcast intent.
            Playlist loadedPlaylist = Radio262679_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // sync runs before refreshList, so the adapter sees the current index already
               // matched to the track the service is playing.
               sync(playlist);

               refreshList();
               // A loaded playlist is saved again, whereas the EXPANDED branch does not save,
               // because expandPlaylist asks the manager to save after expanding.
               savePlaylist();
               if (playing && audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updatePlaybackUi();

               // A service that is paused on this playlist gets the blinking time, as in
               // onServiceConnected.
               if (audioService != null && isPlayingThisPlaylist()) {
                  AudioService.PlaybackState state = audioService.getState();

                  if (state == AudioService.PlaybackState.Paused) {
                     if (blinkTimer != null) {
                        blinkTimer.start();
                     }
                  }
               }
            }
         } else if ("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved or still-fresh playlist was available, so it is rebuilt from the track
            // resources.
            expandPlaylist();
         } else if ("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (audioService != null) {
               Playlist audioPlaylist = audioService.getPlaylist();
               if (audioPlaylist != null && ! audioPlaylist.isSamePlaylist(playlist)) {
                  playing = false;
               }
               else {
                  playing = true;
               }
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                    getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            Playlist.ShuffleMode shuffleMode = getPlayMode();

            Playlist loadedPlaylist = Radio262679_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               sync(playlist);

               refreshList();
               if (playing && audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The spinner stops even when the manager returned no playlist.
            stopRefreshProgress();
         } else if (!"com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusId = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
            if (statusId != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusId);
               switch (status) {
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

   /**
    * Brings the cache service's records in line with the files on disk and with what the audio
    * service is playing, on a background thread. doInBackground returns true when any record
    * changed, and onPostExecute then redraws the list. The activity field must be set before the
    * task runs, because onPostExecute reads the list through it.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio262679 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] args) {
         boolean changed = false;

         if (playlist != null && audioCacheService != null) {
            // Queued downloads are started again only while NetworkState reports a connection.
            boolean queueDownloads = NetworkState.isConnected();
            if (audioService != null) {
               // When the service plays another playlist, no item here counts as playing, because
               // each item is compared with AudioItem.empty().
               boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
               AudioItem playingItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               // Checking isCancelled on every pass lets onStop end the loop early.
               for (int i = 0; i < count && ! this.isCancelled(); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean itemIsPlaying = item.matches(playingItem);

                     if (audioCacheService.contains(uri)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        // A downloaded flag is cleared when its file is gone. A DOWNLOADED state
                        // gets the flag set when the file exists, or drops back to NONE when it
                        // does not. For example, an item marked DOWNLOADED whose file was deleted
                        // becomes NONE, and the list is redrawn.
                        if (cacheItem.cached) {
                           // A downloaded flag is kept only while the cached file still exists;
                           // otherwise it is cleared.
                           if (! cachedFileExists(cacheItem.fileName)) {
                              audioCacheService.setCached(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cachedFileExists(cacheItem.fileName)) {
                              audioCacheService.setCached(uri, true);
                           }
                           else {
                              audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Only items that can be downloaded and are not live streams are queued
                        // again.
                        if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && ! item.type.isLiveStream()) {
                              audioCacheService.queueDownload(item.uri);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                         cacheState == CacheItem.CacheState.STREAMING) && (! playing || ! itemIsPlaying)) {
                           // Reset an item marked as playing or streaming that isn't the one playing now.
                           audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The item the service is playing is marked STREAMING or PLAYING by the
                     // service's mode, or PAUSED; in any other service state its record is left as
                     // it is.
                     if (playing && itemIsPlaying) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        }
                        else if (audioService.isPaused()) {
                           audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               int count = playlist.size();
               for (int i = 0; i < count && ! this.isCancelled(); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (audioCacheService.contains(uri)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                           if (cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           audioCacheService.setCached(uri, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cachedFileExists(cacheItem.fileName)) {
                              audioCacheService.setCached(uri, true);
                           }
                           else {
                              audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if (playlist != null) {
            AudioCacheService cacheService = audioCacheService;
         }
         return changed;
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // A cancelled task never redraws, even if it changed records.
         if (! this.isCancelled() && changed) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * onStop cancels and clears this task.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * The view inflated for dialog 2, used by onPrepareDialog and by onSaveInstanceState for the
    * scroll offset.
    */
   private View trackInfoView;

   /**
    * These fields hold the content of the track info dialog. They are saved and restored across
    * recreation, so a reopened dialog shows the same text and scroll offset.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The item whose info is being fetched or is about to be fetched. onPrepareDialog reads it for
    * dialog 3, and it is saved as "GettingTrackInfo".
    */
   AudioItem pendingItem;

   /**
    * The running info fetch; it is cancelled by onDestroy and by cancelling dialog 3.
    */
   TrackInfoTask pendingInfoTask;
   
   /**
    * isNewBadHtml compares an item's uri with this value. Volatile, so a value written on another
    * thread is visible to the UI thread.
    */
   volatile String lastBadHtml;

   /**
    * True when the track resources can be expanded. It chooses between a playlist handled by the
    * manager service (load, expand, save) and one built directly in onCreate.
    */
   private boolean playlistExpandable;

   /**
    * A request to play the first track once the service and the list are ready; onCreate resets
    * it, and playback consumes it.
    */
   private boolean autoPlayPending;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Each tick toggles the time view's visibility through blinkState. Pausing starts the timer,
    * while Playing, Preparing, Stopped and onStop stop it and force the view visible again.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            if (blinkState) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkState = !blinkState;
         }
      }
   });
   private boolean blinkState = false;

   /**
    * Set while a configuration change retains the instance, and cleared by the next onPause.
    */
   private boolean retainedForConfig;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh item.
    * refreshSpinnerActive records a spinner request made before the item existed, and is saved as
    * "StartProgressWhenActionReady" so the menu can replay it. needRefreshAction decides whether
    * the refresh item is kept at all.
    */
   private MenuItem refreshMenuItem;
   private boolean refreshSpinnerActive;
   private boolean needRefreshAction;

   /**
    * True while the track info dialog should be visible; cleared by its OK button or by cancelling
    * it.
    */
   boolean showingTrackInfo;

   /**
    * The playlist shown in the list. It can be replaced by the service's instance or by one loaded
    * by the manager, and the adapter is always pointed at the current one.
    */
   private Playlist playlist;

   private TrackInfoHolder playlistAdapter;

   private static boolean firstRun = true;

   /**
    * Created with the activity on the main thread, so runnables posted from info task callbacks
    * run where dialogs and views may be touched.
    */
   private final Handler handler = new Handler();

   private int displayRotation = -1;

   /**
    * Track index from the launch intent's "AutoPlayTrack" extra; -1 means no autoplay. It is read
    * only on a fresh start and cleared once used.
    */
   private int autoPlayTrack = -1;

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onPause() {
      super.onPause();
      // The list position is saved on every pause so that refreshList can restore it later.
      saveScrollPosition();

      retainedForConfig = false;
   }

   @Override
   public void onStart() {
      super.onStart();

      // Each binding and receiver below is guarded, so a repeated onStart neither binds twice nor
      // registers a receiver twice; onStop releases them all.
      playerType = PodcastPreferences.getPlayerType(this);

      if (! serviceBound && ! bindRequested) {
         bindRequested = true;
         // The bind intent carries the START action and player type 3, and bindRequested is set
         // before the connection arrives.
         Intent bindIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
          AudioService.class);
         bindIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
         bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      if (! cacheServiceBound) {
         // The flag takes bindService's return value, so it is true from the request on; onStop
         // unbinds whenever it is true.
         cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
          BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         // The audio receiver listens for state, now-playing text, position, track change and
         // error broadcasts.
         IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      // Every manager result action is registered, including SAVED, which the receiver handles
      // without any action.
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // onStop clears the seek bar reference, so it is looked up again here.
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      updatePlaybackUi();
   }

   /**
    * Brings the time, title and buttons in line with the service. It does nothing unless the
    * service holds this playlist.
    */
   private void updatePlaybackUi() {
      if (audioService != null && isPlayingThisPlaylist()) {
         boolean playerStarted = audioService.hasCurrentTrack();
         if (playerStarted) {
            // The title is rewritten only when the title view reference has been cleared;
            // playTrack clears it on purpose to force this.
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPos = audioService.getPosition();
            String position = "0:00";
            if (currentPos != -1) {
               position = TimeFormatter.format(currentPos);
            }
            setCurrentTime(position);

            if (audioService.isPlaying() && currentTimeView != null) {
               // Removing the callback before posting keeps a single progress loop running,
               // however often this method is called.
               currentTimeView.removeCallbacks(progressUpdater);
               currentTimeView.postDelayed(progressUpdater, 1000L);
            }
         }
         else {
            setCurrentTime("0:00");
         }

         // The buttons follow the service's playing state even when no track has started yet.
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   @Override
   public void onStop() {
      super.onStop();

      // A playlist that can be expanded is saved on stop, unless the manager is already saving or
      // expanding.
      if (playlistExpandable && !Radio262679_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // Teardown runs in this order: the background sync, the cache binding, the audio binding and
      // the receivers. Nothing registered by onStart is left behind.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (cacheServiceBound) {
         unbindService(cacheServiceConnection);
         cacheServiceBound = false;
         audioCacheService = null;
      }

      if (serviceBound || bindRequested) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         bindRequested = false;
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

      // The next onStart or setTrackTitle looks these views up again.
      trackTitleView = null;
      seekBar = null;

      // Blinking stops, and the time view is left visible.
      if (blinkTimer != null) {
         blinkTimer.stop();
      }
      if (currentTimeView != null) {
         currentTimeView.setVisibility(View.VISIBLE);
      }
      stopRefreshProgress();
   }

   @Override
   public void onDestroy() {
      // A fetch still running would otherwise deliver to a destroyed activity.
      if (pendingInfoTask != null) {
         pendingInfoTask.cancel(true);
         pendingInfoTask = null;
      }
      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing; otherwise the
      // last stored offset is saved with the other fields.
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
      // The refresh flags and the expandable flag are saved, so a recreated activity can restore
      // the spinner and the refresh item.
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle state) {
      super.onRestoreInstanceState(state);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainedForConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // After a restart, an expandable playlist is refreshed according to the manager's stored
      // status: EXPANDED triggers a new expansion, and SAVED reloads the saved file if it is under
      // 86400000 ms old (24 hours). For other statuses nothing is requested.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio262679_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio262679_activity_title);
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
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public String[] getParentClassNamesArray() {
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      return classNames;
   }

   @Override
   protected boolean isParentReachable() {
      // The parent counts as reachable only when the shared checker reports "material" reachable.
      if (sharedHelper.isReachable(this, "material")) {
         return true;
      }
      else {
         return false;
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Fetched first, because onStart, which always follows onCreate, registers receivers through
      // it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio262679_activity_title);

      // The controls stub is inflated with the radio controls layout. With NO_ID, the inflated
      // view keeps whatever id its layout gives it.
      ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.radio_controls);
         controlsStub.setInflatedId(ViewStub.NO_ID);
         if (controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // Play, pause and stop all route to onClick; a button missing from the layout is skipped.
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
      SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
      if (seekBarView != null) {
         seekBarView.setOnSeekBarChangeListener(seekListener);
      }

      // The recycler view is required, because later code uses it without null checks.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (titleResId == -1) {
         titleResId = StationNames.getDefaultIndex(this);
      }

      // True when a track info dialog was showing or being fetched.
      boolean trackInfoPending;
      if (savedInstanceState != null) {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // A restored pending item alone sets trackInfoPending, even if the dialog was not
         // showing.
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            trackInfoPending = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         this.statusText = savedInstanceState.getString("StatusText");
         // A restored status text is written straight back to the title view.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         trackInfoPending = false;
      }

      Intent intent = getIntent();

      // Launch extras are read only on a fresh start, so a rotation does not replay the autoplay
      // request.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // When the manager is idle, an expandable playlist is loaded. It may be up to 86400000 ms
      // old, but a max age of 0 is used when a track info dialog was showing or pending. Otherwise
      // the playlist is built at once from the title, description and type arrays.
      boolean expanding = Radio262679_PlaylistManager.isLoadingOrExpanding(this);
      if (! expanding) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio262679_track_types,
          R.array.Radio262679_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         }
         else {
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            playlistBuilder.name = "Radio262679/radio_playlist_7";
            Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Radio262679_track_files,
             R.array.Radio262679_track_titles, R.array.Radio262679_track_descriptions,
             R.array.Radio262679_track_types);
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = getPlayMode();
            trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
            trackBuilder.ownerClassName = getClass().getName();
            playlist = trackBuilder.build();
            refreshList();
         }
      }
      else {
         // While the manager is busy, the playlist arrives later by broadcast. Only a fresh start
         // recomputes the expandable flag, and the spinner runs only during an expansion.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio262679_track_types,
             R.array.Radio262679_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Radio262679_PlaylistManager.isExpanding(this)) {
            startRefreshProgress();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         // The display rotation is recorded when a display is available.
         displayRotation = display.getRotation();
      }

      // -1 makes applyThemeColor take the colour from the toolbar theme.
      applyThemeColor(-1);
   }

   @Override
   protected void onToolbarSwatchReady(int background, int text) {
      // -1 means no background colour was provided, and the controls keep their colour.
      if (background != -1) {
         toolbarColor = background;

         LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
         if (controlsView != null) {
            controlsView.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColor(text);
   }

   /**
    * With -1, the primary colour comes from the toolbar theme's text colour; otherwise the given
    * colour is used. The secondary colour starts equal to it and is then derived as the theme's
    * accent. Only the primary colour is applied to the play, pause and stop icons and to the title
    * and time text.
    */
   private void applyThemeColor(int textColor) {
      if (textColor == -1) {
         int textStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (textStyleResId != 0) {
            primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textStyleResId));
         }
      }
      else {
         primaryColor = textColor;
      }
      secondaryColor = primaryColor;

      int secondaryStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (secondaryStyleResId != 0) {
         secondaryColor = ThemeUtils.getAccentColor(
          ThemeUtils.getThemedContext(this, secondaryStyleResId), primaryColor);
      }
      ImageView playIcon = (ImageView) findViewById(R.id.play);
      if (playIcon != null) {
         playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
      if (pauseIcon != null) {
         pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(primaryColor);
      }

      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(primaryColor);
      }

      ImageView stopIcon = (ImageView)findViewById(R.id.stop);
      if (stopIcon != null) {
         stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         // Dialog 2 shows track info. Its OK button and cancelling both clear showingTrackInfo, so
         // a later onSaveInstanceState no longer saves it as showing.
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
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
                        })
                        .create();

            break;

         // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the fetch, and
         // removeDialog makes the next showDialog(3) build a new one.
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (pendingInfoTask != null) {
                     pendingInfoTask.cancel(true);
                     pendingInfoTask = null;
                     pendingItem = null;
                     removeDialog(3);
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
         case 2:
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider line and text only when the value is non-empty. An empty title
            // shows track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {
               TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (trackInfoTitleView != null) {
                  trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                   ? trackInfoTitle : getString(R.string.track_has_no_title));
               }

               View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
               View artistLineView = trackInfoView.findViewById(R.id.artist_line);
               TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeadingView != null) {
                     artistHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (artistLineView != null) {
                     artistLineView.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoArtistView != null) {
                     trackInfoArtistView.setText(trackInfoArtist);
                     trackInfoArtistView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeadingView != null) {
                     artistHeadingView.setVisibility(View.GONE);
                  }
                  if (artistLineView != null) {
                     artistLineView.setVisibility(View.GONE);
                  }
                  if (trackInfoArtistView != null) {
                     trackInfoArtistView.setVisibility(View.GONE);
                  }
               }

               View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
               View albumLineView = trackInfoView.findViewById(R.id.album_line);
               TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeadingView != null) {
                     albumHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (albumLineView != null) {
                     albumLineView.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoAlbumView != null) {
                     trackInfoAlbumView.setText(trackInfoAlbum);
                     trackInfoAlbumView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeadingView != null) {
                     albumHeadingView.setVisibility(View.GONE);
                  }
                  if (albumLineView != null) {
                     albumLineView.setVisibility(View.GONE);
                  }
                  if (trackInfoAlbumView != null) {
                     trackInfoAlbumView.setVisibility(View.GONE);
                  }
               }

               View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
               View yearLineView = trackInfoView.findViewById(R.id.year_line);
               TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeadingView != null) {
                     yearHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (yearLineView != null) {
                     yearLineView.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoYearView != null) {
                     trackInfoYearView.setText(trackInfoYear);
                     trackInfoYearView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeadingView != null) {
                     yearHeadingView.setVisibility(View.GONE);
                  }
                  if (yearLineView != null) {
                     yearLineView.setVisibility(View.GONE);
                  }
                  if (trackInfoYearView != null) {
                     trackInfoYearView.setVisibility(View.GONE);
                  }
               }

               View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeadingView != null) {
                     shoutcastHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLineView != null) {
                     shoutcastLineView.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoShoutcastView != null) {
                     trackInfoShoutcastView.setText(trackInfoShoutcast);
                     trackInfoShoutcastView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeadingView != null) {
                     shoutcastHeadingView.setVisibility(View.GONE);
                  }
                  if (shoutcastLineView != null) {
                     shoutcastLineView.setVisibility(View.GONE);
                  }
                  if (trackInfoShoutcastView != null) {
                     trackInfoShoutcastView.setVisibility(View.GONE);
                  }
               }

               View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
               TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeadingView != null) {
                     descriptionHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLineView != null) {
                     descriptionLineView.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoDescriptionView != null) {
                     trackInfoDescriptionView.setText(trackInfoDescription);
                     trackInfoDescriptionView.setVisibility(View.VISIBLE);

                     // The scroll is posted, so it runs after the dialog has laid out its content;
                     // otherwise scrollTo could act on a view not yet measured.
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
                  if (descriptionHeadingView != null) {
                     descriptionHeadingView.setVisibility(View.GONE);
                  }
                  if (descriptionLineView != null) {
                     descriptionLineView.setVisibility(View.GONE);
                  }
                  if (trackInfoDescriptionView != null) {
                     trackInfoDescriptionView.setVisibility(View.GONE);
                  }
               }
            }
            break;

         case 3:
            // Dialog 3 starts the fetch for pendingItem. A live stream uses StreamInfoTask unless
            // its uri equals lastBadHtml, in which case empty info is shown at once. An asset is
            // read through AssetInfoTask, and any other item through RemoteTrackInfoTask.
            AudioItem item = pendingItem;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  if (isNewBadHtml(item.uri)) {
                     pendingItem = item;
                     RadioTrackListener taskListener = new RadioTrackListener(this, item);
                     StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
                     pendingInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[]{item.uri});
                  }
                  else {
                     showTrackInfo(item, StreamInfo.empty());
                  }
               } else {
                  pendingItem = item;
                  RadioInfoCallback taskListener = new RadioInfoCallback(this, item);
                  if (item.isAsset()) {
                     AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
                     pendingInfoTask = assetInfoTask;
                     try {
                        // The asset path is the playlist folder plus "/" plus the item's uri; for
                        // example, folder "radio" and uri "a.mp3" give "radio/a.mp3". An empty or
                        // null folder leaves the uri as it is.
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        if (folder != null && !"".equals(folder)) {
                           filename = folder + "/" + filename;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                     } catch (IOException e) {
                        // When the asset cannot be opened, the pending task and item are dropped,
                        // and a posted RadioShowDialogTask takes over.
                        e.printStackTrace();

                        pendingInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                           RadioShowDialogTask showDialogTask =
                            new RadioShowDialogTask(this, item);
                           handler.post(showDialogTask);
                        }
                     }
                  } else {
                     RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(taskListener);
                     pendingInfoTask = remoteInfoTask;
                     remoteInfoTask.execute(new String[]{item.uri});
                  }
               }
            } else if (handler != null) {
               RadioToastTask toastTask = new RadioToastTask(this);
               handler.post(toastTask);
            }
            break;
      }
   }

   // The steps of showing a file's tags, called by RadioInfoCallback and RadioShowDialogTask.
   void fillTrackInfo() {
      pendingInfoTask = null;
   }

   void initTrackInfo() {
      pendingItem = null;
   }

   void formatTrackInfo() {
      trackInfoScrollY = 0;
   }

   /**
    * Runs when stream info is ready, or with StreamInfo.empty() when there is none. The pending
    * fields are cleared at once, and the dialog work is posted to the handler, where the progress
    * dialog is removed before dialog 2 is shown.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
      pendingInfoTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                  String line = System.getProperty("line.separator");

                  String streamTitle = streamInfo.getSongTitle();
                  // A non-empty song title is added after a blank line; for example, title "Jazz"
                  // and song "Tune" give "Jazz", an empty line, then "Tune".
                  if (streamTitle.length() > 0) {
                     trackInfoTitle = item.title + line + line + streamInfo.getSongTitle();
                  }
                  else {
                     trackInfoTitle = item.title;
                  }

                  // The stream status block holds one line each for online or offline (non-zero
                  // status counts as online), current and unique listeners, peak listeners,
                  // maximum listeners and bitrate.
                  String trackStatus = getString(streamInfo.status != 0 ?
                   R.string.metadata_status_online : R.string.metadata_status_offline);
                  String trackListeners = getString(R.string.metadata_current_listeners,
                   streamInfo.currentListeners, streamInfo.uniqueListeners);
                  String trackPeakListeners = getString(R.string.metadata_peak_listeners,
                   streamInfo.peakListeners);
                  String trackMaxListeners = getString(R.string.metadata_max_listeners,
                   streamInfo.maxListeners);
                  String trackBitrate = getString(R.string.metadata_bitrate,
                   streamInfo.bitrate);
                  trackInfoShoutcast = trackStatus + line +
                   trackListeners + line +
                   trackPeakListeners + line +
                   trackMaxListeners + line +
                   trackBitrate;
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are blanked, so onPrepareDialog hides those sections; the
               // description still comes from the item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(2);

               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * True when the uri is non-null and differs from lastBadHtml; for example, the same uri as
    * lastBadHtml gives false, and null always gives false.
    */
   private boolean isNewBadHtml(String html) {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * False without a bound cache service or a non-empty file name; otherwise it checks for the
    * file at the cache service's path for that name.
    */
   private boolean cachedFileExists(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0
       && new File(audioCacheService.getCachePath(fileName)).exists();
   }

   /**
    * Builds the row menu. The group id selects the action, the item id carries the row index, and
    * onContextItemSelected decodes both. An invalid index gives an empty menu.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int index) {
      if (playlist == null || !playlist.isValidIndex(index)) {
         return;
      }
      AudioItem item = playlist.getItem(index);
      if (item != null) {
         String trackTitle = item.title;
         menu.setHeaderTitle(trackTitle);
         menu.add(6, index, 0,
          R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires a phone radio; notification and alarm entries need only
      // their flags.
      if (ringtoneEnabled && isPhoneAvailable()) {
         menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
         menu.add(2, index, 0,
          R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
         menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
         menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public final void onItemClick(int index) {
      // A negative index means no row and is ignored.
      if (index < 0) {
         return;
      }
      playTrack(index);

      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio262679");
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Intent shareIntent;
      // Item id -1 carries no row index and is left to the base class.
      if (item.getItemId() == -1) {
         return super.onContextItemSelected(item);
      }
      AudioItem audioItem;
      int index = item.getItemId();
      int group = item.getGroupId();
      switch (group) {
         // Groups 1 to 3 set the row's track as a sound. The ability to write system settings
         // comes first, and setRingtoneWithPermission then checks the storage permission.
         case 1:
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(1, index);
               }
               else {
                  requestWriteSettingsPermission(1, index);
               }
            }
            break;
         case 2:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(2, index);
               }
               else {
                  requestWriteSettingsPermission(2, index);
               }
            }
            break;
         case 3:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(3, index);
               }
               else {
                  requestWriteSettingsPermission(3, index);
               }
            }
            break;
         case 4:
            if (shareEnabled) {
               int toastId = -1;
               shareIntent = null;
               if (this.playlist != null) {
                  audioItem = this.playlist.getItem(index);
                  if (audioItem != null) {
                     // The shared text is the track's now-playing text; when that is empty, it is
                     // the listening_to string with the station name.
                     String playStatus = buildNowPlayingText(audioItem);
                     if (playStatus.length() == 0) {
                        String activityTitle = StationNames.getName(this, this.titleResId);
                        playStatus = getString(R.string.listening_to, activityTitle);
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, playStatus);
                  }
                  else {
                     toastId = R.string.error_could_not_get_selected_item;
                  }
               }
               else {
                  toastId = R.string.error_no_playlist;
               }
               if (toastId != -1) {
                  Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;
         // Group 6 keeps the item and shows dialog 3, whose prepare step starts the fetch.
         case 6:
            if (this.playlist != null) {
               audioItem = this.playlist.getItem(index);
               if (audioItem != null) {
                  pendingItem = audioItem;
                  showDialog(3);
               }
            }
            break;
         // Group 11 downloads a track and then plays it. A PendingIntent to the audio service's
         // PLAY action (with track index, player type, playlist id, manager prefix and title) is
         // given to the cache service, together with a second PendingIntent that loads the saved
         // playlist.
         case 11:
            if (this.playlist != null) {
               audioItem = this.playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                  // Each PendingIntent gets a new request code from RequestCodes.next, because
                  // PendingIntents that differ only in extras would otherwise be treated as the
                  // same one.
                  int actionRequestCode = RequestCodes.next();

                  Playlist audioItemPlaylist = playlist;

                  String mediaTitle = audioItem.title;

                  Intent startPlaybackIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this,
                   AudioService.class);
                  startPlaybackIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                  startPlaybackIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                  if (audioItemPlaylist != null) {
                     startPlaybackIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
                      audioItemPlaylist.id);
                  }
                  startPlaybackIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                   Radio262679_PlaylistManager.getActionPrefix());
                  if (mediaTitle != null && ! mediaTitle.isEmpty()) {
                     startPlaybackIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", mediaTitle);
                  }

                  Intent loadPlaylistIntent = Radio262679_PlaylistManager.createLoadIntent(
                   this, "Radio262679_playlist.json");
                  int loadPlaylistRequestCode = RequestCodes.next();
                  PendingIntent loadPlaylistIntentSender = PendingIntent.getService(this,
                   loadPlaylistRequestCode, loadPlaylistIntent, 0);
                  startPlaybackIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                   loadPlaylistIntentSender);

                  PendingIntent playbackIntentSender = PendingIntent.getService(this,
                   actionRequestCode, startPlaybackIntent, 0);
                  if (playbackIntentSender != null) {
                     // With the cache service bound, the download is requested directly; otherwise
                     // a DOWNLOAD intent starts the service with the same autoplay PendingIntent.
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, playbackIntentSender);
                     }
                     else {
                        Intent pendingDownloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                         null, getApplicationContext(), AudioCacheService.class);
                        pendingDownloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                        pendingDownloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                        pendingDownloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
                         playbackIntentSender);
                        startService(pendingDownloadIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                     Analytics.logEvent("Radio", "Play", "Radio262679");
                  }
                  else {
                     String message = getString(R.string.error_unable_to_start_audio_service);
                     Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         case 12:
            if (this.playlist != null) {
               audioItem = this.playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                  // Group 12 queues a download, either directly or by starting the cache service
                  // with autoplay off.
                  if (audioCacheService == null) {
                     shareIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                     shareIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                     shareIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                     startService(shareIntent);
                  }
                  else {
                     audioCacheService.queueDownload(audioItem.uri);
                  }
               }
            }
            break;

         case 13:
            if (this.playlist != null && audioCacheService != null) {
               audioItem = this.playlist.getItem(index);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;

         case 14:
         case 15:
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio262679");
            break;

         // Groups 16 and 17 pause or stop only when the row is the current track of the playlist
         // the service is playing.
         case 16:
            if (this.audioService != null && this.playlist != null
             && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
               startService(pauseIntent);
            }
            break;

         case 17:
            if (this.audioService != null && this.playlist != null
             && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
               startService(stopIntent);
            }
            break;

         // Group 18 resets the stored progress of the row's track to zero, and first stops
         // playback when that row is the current track. The list is redrawn only if something was
         // done.
         case 18:
            if (this.audioService != null && this.playlist != null) {
               boolean didSomething = false;

               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();

                  if (audioCacheService != null) {
                     audioCacheService.setProgress(this.playlist.getUri(index), 0);
                  }
                  didSomething = true;
               }
               else if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                  didSomething = true;
               }

               if (didSomething) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         // Group 19 deletes the cached file, either directly or through a DELETE intent to the
         // cache service.
         case 19:
            if (this.playlist != null) {
               audioItem = this.playlist.getItem(index);
               if (audioItem != null) {
                  if (audioCacheService == null) {
                     shareIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
                     shareIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                     startService(shareIntent);
                  }
                  else {
                     audioCacheService.delete(audioItem.uri);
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
    * A device without a TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns
    * false.
    */
   private boolean isPhoneAvailable() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
         return true;
      }
      if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
         return true;
      }
      return false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The request code is the sound type (1, 2 or 3), so a granted storage permission sets that
      // sound for pendingPermissionTrack.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0) {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
               }
            }
            break;

         case 2:
            if (grantResults.length > 0) {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
               }
            }
            break;

         case 3:
            if (grantResults.length > 0) {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
               }
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending request is cleared whatever the result, so a later request starts clean.
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // The share item is kept as an always-visible action with the share icon, or removed when
      // shareInMenu is false.
      if (shareInMenu) {
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when needRefreshAction is set. A spinner requested before
      // the menu existed is started now that the item is available.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (refreshSpinnerActive) {
            startRefreshProgress();
         }
      }
      else {
         refreshMenuItem = null;

         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean processed = false;
      int id = item.getItemId();

      switch (id) {
         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
               startService(stopIntent);
            }
            processed = true;
            break;

         // The shuffle items leave processed false, so the base class also gets these selections.
         case R.id.shuffle_mode_on:
            setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               processed = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               processed = true;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               processed = true;
            }
            break;

         // Goto current track always shows the no_current_track toast.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;

         // The scroll position is saved before the expansion replaces the list.
         case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio262679");

            processed = true;
            break;

         case R.id.share:
            String playStatus = "";

            // When the service has a track, its now-playing text is shared as "listening to" text
            // unless it equals no_track, followed by the item's uri when that uri is shareable.
            // Without a current track, the playlist's current item is used, and the station name
            // is the last fallback.
            if (audioService != null && audioService.hasCurrentTrack()) {
               String trackName = audioService.getNowPlayingText();

               if (trackName != null && trackName.length() > 0) {
                  String noTrack = getString(R.string.no_track);
                  if (! trackName.equals(noTrack)) {
                     playStatus = getString(R.string.listening_to, trackName);
                  }
               }
               AudioItem currentItem = audioService.getCurrentItem();
               boolean isPodcast = (currentItem != null) && currentItem.hasShareableUri();
               if (isPodcast) {
                  if (playStatus.length() > 0) {
                     playStatus += " ";
                  }
                  playStatus += currentItem.uri;
               }
            } else {
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  playStatus = buildNowPlayingText(playlist.getCurrentItem());
               }
            }
            if (playStatus.length() == 0) {
               String activityTitle = StationNames.getName(this, titleResId);
               playStatus = getString(R.string.listening_to, activityTitle);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, playStatus);
            startActivity(shareIntent);
            processed = true;
            break;

         default:
            break;
      }
      return processed || super.onOptionsItemSelected(item);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * The index is set on the playlist first, and the item is then read through the adapter, so a
    * list without an adapter plays nothing. The service receives this playlist and a PLAY intent
    * carrying the index.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
      if (playItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);

         startService(intent);

         // The title view is cleared so that updatePlaybackUi rewrites the title for the new
         // track.
         trackTitleView = null;
         // When unbound, the same PLAY intent is used to bind, and the connection callback redraws
         // later; when bound, the UI is redrawn now.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
         } else {
            updatePlaybackUi();
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      int id = view.getId();
      // Play starts from the playlist's current index, or from 0 when there is no playlist, and
      // gives the service this playlist first.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = 0;
            if (playlist != null) {
               index = playlist.getCurrentIndex();
            }
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio262679");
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
         // Previous and next go to the service while it plays this playlist. Otherwise only the
         // local current index moves and the list is redrawn. With no playlist, a toast is shown.
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
         Playlist.ShuffleMode shuffleMode = getPlayMode();
         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlayMode(Playlist.ShuffleMode.SHUFFLE,
               getString(R.string.audio_shuffle_is_on));
         } else {
            setPlayMode(Playlist.ShuffleMode.SEQUENTIAL,
               getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
         // counts as OFF.
         Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

         switch (repeatMode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
               break;

            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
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
    * The mode goes to the service, the playlist and the "REPEAT_MODE" preference. The receiver
    * reads that preference again whenever it installs a loaded playlist. commit writes the
    * preference synchronously.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageToDisplay) {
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
      if (messageToDisplay != null && messageToDisplay.length() > 0) {
         showToast(messageToDisplay);
      }
   }

   /**
    * From Android M on, writing system settings needs Settings.System.canWrite; earlier versions
    * always allow it.
    */
   private boolean canWriteSettings() {
      boolean okay = false;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         okay = Settings.System.canWrite(this);
      }
      else {
         okay = true;
      }
      return okay;
   }

   /**
    * Stores the pending request and asks for confirmation. OK opens the system write-settings
    * screen for this package with request code 50, and onActivityResult resumes from there.
    * Cancel, other buttons and dismissal clear the request.
    */
   private void requestWriteSettingsPermission(int ringtoneType, int index) {
      pendingPermissionType = ringtoneType;
      pendingPermissionTrack = index;

      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener dialogListener =
       new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  break;

               case DialogInterface.BUTTON_POSITIVE:
                  Intent writeSettingsIntent =
                   new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                  startActivityForResult(writeSettingsIntent, 50);
                  break;

               default:
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener =
       new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
         }
      };
      showConfirmDialog(message, dialogListener, cancelListener);
   }

   /**
    * Checks the second gate, storage permission. Without it, the request code is the sound type,
    * so onRequestPermissionsResult can map the grant back. A rationale dialog comes first when the
    * platform asks for one. With permission already granted, the sound is set at once and the
    * pending request is cleared.
    */
   private void setRingtoneWithPermission(int ringtoneType, int index) {
      pendingPermissionType = ringtoneType;
      pendingPermissionTrack = index;
      if (ContextCompat.checkSelfPermission(this,
       android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
       PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener dialogListener =
             new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;

                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(
                         Radio262679.this,
                         new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                         pendingPermissionType);
                        break;

                     default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener =
             new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
               }
            };
            showConfirmDialog(message, dialogListener, cancelListener);
         }
         else {
            ActivityCompat.requestPermissions(this,
             new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
             ringtoneType);
         }
      }
      else {
         switch (ringtoneType) {
            case 1:
               setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setItemAsSound(index, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }
         pendingPermissionType = -1;
         pendingPermissionTrack = -1;
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         // After the settings screen returns, a still-pending request goes back through
         // setRingtoneWithPermission when writing is now allowed, and is dropped otherwise.
         case 50: // Request to configure write settings has completed.
            if (canWriteSettings()) {
               if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                  setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
               }
            }
            else {
               pendingPermissionType = -1;
               pendingPermissionTrack = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The pause button is shown only when the flag is true and this playlist is the one in the
    * service; otherwise the play button is shown.
    */
   private void updatePlayPauseButtons(boolean gettingPreparedOrPlaying) {
      boolean isPlayingNow = gettingPreparedOrPlaying && isPlayingThisPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlayingNow) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlayingNow) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Looks up the time view on first use, and skips writing when the layout has none.
    */
   private void setCurrentTime(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   /**
    * statusText is updated before the view lookup, so the text is kept and saved even when no
    * title view exists.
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

   /**
    * Builds "title (album, artist, year)", using only the parts present, and adds the uri when it
    * is shareable. For example, title "Song", album "A" and year "1999" give "Song (A, 1999)".
    * Without a title, the uri alone is used.
    */
   private String buildNowPlayingText(AudioItem audioItem) {
      String nowPlaying = "";
      if (audioItem != null) {
         String podcast = audioItem.uri;
         String title = audioItem.title;
         String album = audioItem.album;
         String artist = audioItem.artist;
         String year = audioItem.year;
         boolean hasAlbum = album != null && album.length() > 0;
         boolean hasArtist = artist != null && artist.length() > 0;
         boolean hasYear = year != null && year.length() > 0;
         if (title != null && title.length() > 0) {
            String track = title;
            if (hasAlbum || hasArtist || hasYear) {
               track += " (";
               if (hasAlbum) {
                  track += album;
                  if (hasArtist) {
                     track += ", " + artist;
                  }
                  if (hasYear) {
                     track += ", " + year;
                  }
               } else {
                  if (hasArtist) {
                     track += artist;
                     if (hasYear) {
                        track += ", " + year;
                     }
                  } else {
                     if (hasYear) {
                        track += year;
                     }
                  }
               }
               track += ")";
            }
            if (audioItem.hasShareableUri()) {
               if (track.length() > 0) {
                  track = track + " ";
               }
               track = track + podcast;
            }
            nowPlaying = track;
         } else {
            if (podcast != null && podcast.length() > 0) {
               nowPlaying = audioItem.uri;
            }
         }
      }
      // A non-empty result is wrapped in the listening_to string; an empty one stays empty.
      if (nowPlaying.length() > 0) {
         nowPlaying = getString(R.string.listening_to, nowPlaying);
      }
      return nowPlaying;
   }

   private void setItemAsSound(int index, int ringtoneType) {
      // Requires mounted external storage, a playlist, a valid index, a track that is not a live
      // stream and, for a ringtone, a phone radio. Each failed check shows its own toast. The work
      // is done by SetRingtoneService, which receives the item, the playlist folder and the type.
      boolean externalStorage = hasExternalStorage();
      if (externalStorage) {
         if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
               audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  String message = getString(R.string.unable_to_set_live_stream,
                   getRingtoneTypeName(ringtoneType));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
               else {
                  if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                      Toast.LENGTH_LONG).show();
                  }
                  else {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            } else {
               String message = getString(R.string.error_could_not_get_selected_item);
               Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
         } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         }
      } else {
         String message = getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only the ringtone, notification and alarm types are accepted, and anything else throws;
    * setItemAsSound is called only with those three RingtoneManager constants.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int id;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      String name = getString(id);
      return name;
   }

   private static String getEventName() {
      // Returns "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   private static boolean hasExternalStorage() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Asks the manager to load the saved file if it is no older than the given age. The answer
    * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; for example, 0 from onCreate while track
    * info was pending, or 86400000 otherwise.
    */
   private void loadPlaylist(long expirationInMillis) {
      Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.action.LOAD", null, this,
       Radio262679_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262679_playlist.json");
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInMillis);
      startService(intent);
   }

   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.action.EXPAND", null,
       getApplicationContext(), Radio262679_PlaylistManager.class);
      // An empty playlist carrying this playlist's name, source and modes is placed in the
      // manager's static slot for the manager to fill from the resource arrays given below. The
      // manager is told to save after expanding, and PLAYLIST_EXPANDED reports the result.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Radio262679/radio_playlist_7";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getPlayMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();
      Playlist playlistToExpand = builder.build();

      Radio262679_PlaylistManager.setCurrentPlaylist(playlistToExpand);

      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262679_track_files);
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262679_track_titles);
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262679_track_descriptions);
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262679_track_types);
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262679_playlist.json");
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshProgress();
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262679.PlaylistManager.action.SAVE", null,
       this, Radio262679_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262679_playlist.json");
      // The playlist to save is handed over through the static slot before the SAVE intent is
      // started.
      Radio262679_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Lines up a freshly loaded playlist with the track the service is playing, then gives the
    * service the loaded playlist. The comparison uses the playlist field, which callers have
    * already set to the loaded playlist.
    */
   private void sync(Playlist loadedPlaylist) {
      if (audioService != null && loadedPlaylist != null) {
         Playlist audioPlaylist = audioService.getPlaylist();
         if (audioPlaylist != null) {
            Playlist.prepare();
            if (!audioPlaylist.matches(playlist)) {
               // A service playing some other playlist is left alone.
               if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
                  return;
               }
               // The service playlist's current index is trusted only when its item matches the
               // service's current item. Otherwise the track is searched in the loaded playlist by
               // item and then by uri; for example, a track moved from position 3 to position 5 is
               // found at 5.
               int index = audioPlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = loadedPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = loadedPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (loadedPlaylist.isValidIndex(index)) {
                  loadedPlaylist.setCurrentIndex(index);
               }
            }
            // The loaded playlist takes over the service's playback state.
            loadedPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(loadedPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Expands the refresh item's action view when the item exists; otherwise it records the request
    * so onCreateOptionsMenu can replay it.
    */
   private void startRefreshProgress() {
      if (this.refreshMenuItem != null) {
         MenuItemCompat.expandActionView(this.refreshMenuItem);

         refreshSpinnerActive = false;
      }
      else {
         refreshSpinnerActive = true;
      }
   }

   private void stopRefreshProgress() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      refreshSpinnerActive = false;
   }

   /**
    * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
    * scroll position. A pending autoplay starts only when the service is stopped, or paused on a
    * different playlist, so current playback of this playlist is not interrupted.
    */
   private void refreshList() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio262679));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreScrollPosition();

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (autoPlayPending) {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
               playTrack(0);
            }
         } else {
            // With no autoplay request, the method returns here, leaving autoPlayPending as it is.
            return;
         }
         autoPlayPending = false;
      }
   }

   private boolean isPlayingThisPlaylist() {
      // Compares playlist identity through isSamePlaylist, not object identity, so a loaded copy
      // of the service's playlist counts as this playlist.
      boolean is = (audioService != null) && (playlist != null) &&
       playlist.isSamePlaylist(audioService.getPlaylist());
      return is;
   }

   /**
    * Repeat and shuffle preferences live in this named private file, not in the activity's own
    * preferences.
    */
   private SharedPreferences getPrefs() {
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity",
       Context.MODE_PRIVATE);
      return prefs;
   }

   /**
    * The stored "PLAYLIST_MODE" wins. Without it, the playlist's mode, then the service's mode,
    * and finally SEQUENTIAL are used.
    */
   private Playlist.ShuffleMode getPlayMode() {
      Playlist.ShuffleMode playMode = null;
      String saved = getPrefs().getString("PLAYLIST_MODE", null);
      if (saved != null) {
         playMode = Playlist.ShuffleMode.valueOf(saved);
      }
      if (playMode == null) {
         if (playlist != null) {
            playMode = playlist.shuffleMode;
         } else if (audioService != null) {
            playMode = audioService.getShuffleMode();
         } else {
            playMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return playMode;
   }

   /**
    * Scrolls to the stored "listIndex", which defaults to the first row.
    */
   private void restoreScrollPosition() {
      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
         int index = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   private void saveScrollPosition() {
      if (layoutManager == null) {
         return;
      }
      // NO_POSITION means no row is fully visible; position 0 is saved instead.
      int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (currentIndex == RecyclerView.NO_POSITION) {
         currentIndex = 0;
      }
      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putInt("listIndex", currentIndex);
            if (playlist != null) {
               // Also stores the playlist's playback state name and its current track index
               // alongside the list position.
               editor.putString("playerState", playlist.playbackState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   /**
    * The mode goes to this playlist, to the service's playlist and to the "PLAYLIST_MODE"
    * preference that getPlayMode reads first.
    */
   private void setPlayMode(Playlist.ShuffleMode playMode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = playMode;
      }
      Playlist audioPlaylist = null;
      if (audioService != null) {
         audioPlaylist = audioService.getPlaylist();
      }
      if (audioPlaylist != null) {
         audioPlaylist.shuffleMode = playMode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", playMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void showToast(String message) {
      // Empty or null messages are ignored, so no blank toast is shown.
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

   private void showConfirmDialog(String message, DialogInterface.OnClickListener click,
    DialogInterface.OnCancelListener cancel) {
      // One click listener serves both buttons and tells them apart by the which argument;
      // dismissing the dialog goes to the cancel listener.
      AlertDialog dialog = new AlertDialog.Builder(this)
       .setMessage(message)
       .setPositiveButton(android.R.string.ok, click)
       .setNegativeButton(android.R.string.cancel, click)
       .setOnCancelListener(cancel)
       .create();
      dialog.show();
   }
}
