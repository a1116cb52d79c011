/*
 * Drives a radio-station playlist screen: it builds or loads the station list, shows it in a
 * RecyclerView, and sends play, pause, stop, next and previous requests to AudioService through
 * startService intents. Playback state comes back through LocalBroadcastManager receivers that are
 * registered in onStart and removed in onStop. They update the title, time text, seek bar and
 * play/pause buttons, but only while the service's playlist is the same as this screen's. The
 * Shoutcastradio_1607608487_35bbcad123_PlaylistManager service loads, expands and saves the
 * playlist, handing results over through its static current playlist plus a broadcast. Long-press
 * menus lead to ringtone setting behind a two-step permission flow, sharing, track-info lookups
 * shown in managed dialogs, and AudioCacheService downloads, whose per-item state CacheSyncTask
 * reconciles once the cache service binds.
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
 * onCreate registers this class as the click listener for the play, pause and stop buttons. It is
 * also passed to PlaylistAdapter twice, as the row-click and the context-menu listener, so list
 * taps end in onItemClick and long presses end in onCreateContextMenu.
 */
public class Shoutcastradio_1607608487_35bbcad123
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this screen; only isParentReachable uses it,
     * passing the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Set in onCreate before any receiver exists. onStart registers the three receivers with it
     * and onStop unregisters them, so broadcasts arrive only between those two calls and only from
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Turns AudioService broadcasts into control changes. It is created and registered in onStart,
     * after onCreate has built the views; individual views may still be null and are looked up
     * lazily.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Broadcasts about a different playlist are dropped, so another screen's playback
            // never moves this screen's buttons, seek bar or title.
            if(!isPlayingThisPlaylist()) {
                return;
            }

            // Each playback state resets a different part of the controls. After any state change
            // the list adapter is refreshed as well.
            if("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(intentAction)) {
                // Update play/pause buttons, also current time text.
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact constant name: a missing STATE extra (null) or an unknown
                // name throws, so every sender of this action has to put a PlaybackState name in
                // the extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing takes the title from the service at once and shows the pause
                    // button. The blink is stopped with the time forced visible, so it cannot stay
                    // hidden if a tick left it invisible, and then the seek bar and time restart
                    // at 0:00.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing lets updatePlaybackUi read the position and title from the service
                    // and restart the one-second progress poll; blinking stops with the time left
                    // visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused brings the play button back, and BlinkTimer starts toggling the time
                    // text's visibility to mark the pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped: onStop sets seekBar to null, so the view is looked up again here
                    // before it is reset to 0.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it currently shows the no_track text, which
                        // is kept. statusText holds whatever setTrackTitle last wrote, so this
                        // compares against what is on screen.
                        if(statusText != null) {
                            if(!(statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Every row is rebound after any state change, so the list reflects the service's
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Update seek bar and current time text.
                if(seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent. The same value drives
                    // both the seek bar and the time text, and the text is still updated when no
                    // seek bar exists.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty or missing text becomes the no_track string. A non-empty text that
                // arrives while the service is stopped is blanked unless the title already shows
                // no_track, which matches what the Stopped case leaves on screen.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!(statusText.equals(getString(R.string.no_track)))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(intentAction)) {
                // Only the ERROR action shows a message. TRACK_CHANGED and any other action fall
                // through with no change, and a null message keeps the current title.
                String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Non-null only while registered: onStart creates and registers it, and onStop unregisters it
     * and sets it back to null. The null check in onStart therefore prevents a second
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if(!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Between a ringtone request and its result, these two fields hold the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and the playlist index of the chosen track. -1 in both
     * means no request is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Reacts to the playlist manager's results. A loaded or an expanded playlist replaces playlist
     * while keeping the user's repeat and shuffle modes. It is pushed into the service when the
     * service was showing this playlist or had none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because isSamePlaylist needs the old
                // playlist. A service with no playlist also counts as current, so it receives the
                // new one.
                boolean isCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Read before the swap. With nothing saved, getShuffleMode falls back to
                // playlist.shuffleMode, and that must be the old playlist's mode rather than
                // whatever the loaded file had.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result through a static slot rather than the intent. A
                // null result leaves the old playlist in place and skips all the steps below.
                Playlist newPlaylist = Shoutcastradio_1607608487_35bbcad123_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new list's current index is lined up with the track the service is
                    // playing before the adapter shows the list.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    // A freshly loaded list is written back at once through the manager's SAVE
                    // action, which reads the same static slot that savePlaylist sets.
                    savePlaylist();

                    // audioService cannot be null here, because isCurrentPlaylist is false
                    // whenever there is no service.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If the service has this playlist paused, the time starts blinking, just as a
                    // Paused broadcast would make it.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if("com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expandPlaylist builds one from the
                // resource arrays and also starts the refresh spinner.
                expandPlaylist();

            } else if("com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean isCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Shoutcastradio_1607608487_35bbcad123_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist came back, ending the spinner that expandPlaylist
                // started.
                stopRefreshProgress();

            } else if(!"com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and only ERROR_EXPANDING has an effect,
                // stopping the spinner. PLAYLIST_SAVED and the other error statuses change nothing
                // here.
                String statusString = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by onCreateOptionsMenu only when refreshNeeded is true. Null means the menu does not
     * exist yet or has no refresh item; startRefreshProgress then only records
     * progressActionPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Checked after autoPlayTrack by updatePlaylistView and onServiceConnected; when it is true,
     * track 0 is played, and both paths clear it.
     */
    private boolean resumeFromStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a spinner start requested before the menu item existed. onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean progressActionPending;
    /**
     * Keeps the refresh item in the options menu. It is set when the track arrays are expandable.
     */
    private boolean refreshNeeded;
    /**
     * True when the manager builds the playlist from resource arrays rather than this activity
     * building it directly. It controls the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * -1 until onCreate picks the default index from StationNames. Share texts fall back to this
     * station's name.
     */
    int stationId = -1;

    /**
     * The list this screen shows. Once the audio service connects it can be the very object the
     * service holds, so cursor and mode changes made on it reach the service too.
     */
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Index from the AutoPlayTrack start extra, or -1 for none. It is used once, by whichever of
     * updatePlaylistView and onServiceConnected first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Created in onCreate. It polls the service once a second while the service is playing and
     * reposts itself.
     */
    private Runnable progressRunnable;
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    /**
     * Last overall swatch color from onToolbarSwatchReady, painted on the music-controls
     * background.
     */
    private int toolbarColor;
    /**
     * Color of the control icons and texts, set by applyThemeColor; accentColor is derived from it
     * through the toolbar theme.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceConnected is set once onServiceConnected runs; serviceBinding marks a bindService
     * call that has not been undone yet. onStart binds only when both are false, and onStop
     * unbinds when either is true, so each bind is paired with one unbind.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Each of these four flags gates one long-press menu item and its action in
     * onContextItemSelected. shareMenuVisible separately decides whether the share item stays in
     * the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The visibility the next BlinkTimer tick gives the time text; it is flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Last title passed to setTrackTitle, kept even when the view is missing. It is compared with
     * no_track in the receiver and saved in onSaveInstanceState.
     */
    private String statusText;
    private BlinkTimer blinkTimer;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Set from bindService's return value in onStart and again on connection. onStop unbinds only
     * when it is true.
     */
    private boolean cacheBound;
    /**
     * The running cache reconciliation; onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoHolder cacheTask;
    /**
     * Taken from the binder in onServiceConnected. It is null before that and after onDestroy, so
     * every caller checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Track info.
    private View trackInfoView;
    /**
     * Track-info dialog state. These fields survive recreation through onSaveInstanceState and are
     * read by onPrepareDialog when dialog 2 is shown.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to start; onPrepareDialog for dialog 3 starts the
     * lookup for it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a write from another thread is seen by the main thread; isNewBadHtml compares a
     * stream URI against it.
     */
    volatile String lastBadHtml;

    // UI widgets.
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Resolves the shuffle mode in this order: the saved PLAYLIST_MODE preference, then the
     * current playlist's mode, then the service's mode, then SEQUENTIAL. For example, with nothing
     * saved, no playlist and no service, the result is SEQUENTIAL. A saved name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getAudioPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Syncs the controls with the service, but only for this playlist. The title is re-read from
     * the service only after trackTitleView has been cleared, as playTrack and onStop do, and a
     * position of -1 shows 0:00. Calling removeCallbacks before postDelayed keeps a single
     * progress poll queued however often this runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no time view.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved title always matches
     * the last one requested.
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
     * If the menu item exists, its action view is expanded now. Otherwise the request is
     * remembered in progressActionPending, and onCreateOptionsMenu starts it once the item is
     * created.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    /**
     * Collapses the action view if present and always drops a pending start, so a later
     * onCreateOptionsMenu does not show a spinner for work that has already ended.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Asks the manager service to read the saved JSON playlist. maxAgeMillis bounds how old the
     * file may be: onRestart passes one day, and onCreate passes one day or 0. The reply arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1607608487_35bbcad123_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607608487_35bbcad123_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // The manager's static current playlist is set to a fresh shell with this screen's name,
        // owner class and shuffle mode before the EXPAND request is sent. The file, title,
        // description and type arrays go in extras, and the result arrives as PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1607608487_35bbcad123_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1607608487_35bbcad123/radio_playlist_20";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1607608487_35bbcad123_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1607608487_35bbcad123_track_files);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1607608487_35bbcad123_track_titles);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1607608487_35bbcad123_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1607608487_35bbcad123_track_types);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607608487_35bbcad123_playlist.json");
        // Asks the manager to write the expanded list under the same file name that loadPlaylist
        // reads, so a later start can load the list instead of expanding it again.
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        startRefreshProgress();
    }

    /**
     * The playlist goes into the manager's static slot right before startService; the SAVE intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1607608487_35bbcad123_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607608487_35bbcad123_playlist.json");
        Shoutcastradio_1607608487_35bbcad123_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Exactly one of play and pause is visible, and pause shows only when isPlaying is true and
     * the service holds this playlist. For example, isPlaying true with another screen's playlist
     * in the service still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean thisIsPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Whether the given stream differs from the last one whose info lookup failed. */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when either side is missing; otherwise Playlist.isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs a service, a non-empty name, and an existing file at the path the cache service builds
     * for that name.
     */
    private boolean cacheFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Always yields "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called from the lookup callbacks. Clearing the task and pending item first stops
     * onSaveInstanceState from saving a lookup that has already finished.
     */
    // The steps of showing a file's tags, called by Shoutcastradio_1607608487_35bbcad123_TrackInfoCallback and Shoutcastradio_1607608487_35bbcad123_ShowTrackInfoTask.
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * Puts the next track-info dialog back at the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void saveListPosition() {
        pendingTrackInfoItem = null;
    }

    /**
     * Clears the lookup state at once, then does the UI work on the handler: it removes progress
     * dialog 3, fills the fields onPrepareDialog reads, and shows dialog 2. For non-empty info on
     * an item titled "Station A" whose song title is "Song B", the title becomes "Station A", two
     * line separators, then "Song B". Null or StreamInfo.empty() gives the bare item title and no
     * stream section. Artist, album and year are always blanked.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    String description = "";
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    newline + newline +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section lists, one per line: the status (online when status
                        // is non-zero), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        description = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = description;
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

    /** Apply the given icon color, or the toolbar theme's color for -1, to the player controls. */
    private void applyThemeColor(int color) {
        // -1 means take the text color of the toolbar theme; if that theme attribute is unset,
        // themeColor keeps its earlier value. accentColor starts as themeColor and is replaced by
        // the theme's accent when a toolbar theme exists. The same themeColor then tints play,
        // pause and stop and colors the title and time texts.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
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

    /**
     * Creates the adapter on the first call and afterwards only gives it the new playlist, then
     * reapplies the saved scroll position. A pending autoPlayTrack wins over resumeFromStart.
     * Either one starts playback only when the service is stopped, or is paused on another
     * playlist, so a paused track of this list is not restarted. Once a service and a playlist
     * exist, the request is cleared whether or not anything played.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_shoutcastradio_1607608487_35bbcad123);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumeFromStart = false;
                return;
            }

            if (resumeFromStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                resumeFromStart = false;
            }
        }
    }

    /** Shared preferences holding the audio playlist and repeat modes. */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Hands newPlaylist to the service while keeping playback on the same track. When the
     * service's list differs from playlist but is the same list as newPlaylist, the track is taken
     * from the service's current index. If that index is -1 or its slot no longer holds the
     * playing item, the item is looked up by equality and then by URI. Example: index -1 while
     * item X plays and X at index 2 of newPlaylist sets index 2. If the service's list is a
     * different playlist, this returns without replacing it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Make current track in the new playlist match the audio service's current track.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                // Use track's resource location for matching, if the title no longer matches.
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's state is copied even when no index change was needed.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Moves the playlist cursor, then sends the play request with that index only if the adapter
     * has an item there and the service reference exists. trackTitleView is cleared so that
     * updatePlaybackUi re-reads the title. If the service is not connected yet, it is bound with
     * the same intent and the UI waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissing the dialog calls the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses a single Toast so a quick series of notices replaces the text instead of queueing new
     * toasts; null or empty messages are ignored.
     */
    private void showMessage(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Runs in onPause and before a refresh. It stores the first fully visible row, or 0 when no
     * row is fully visible, plus the playlist's playback state and current index. commit writes
     * synchronously, and nothing is stored without a layout manager.
     */
    private void saveListState() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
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
     * Scrolls to the stored row, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Negative positions are ignored; otherwise the tapped row plays and a Play event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607608487_35bbcad123");
    }

    /**
     * Play re-attaches this playlist to the service and resumes from its current index, or from
     * index 0 when there is no playlist; without a service nothing is sent or logged. Previous and
     * next go to the service only while it holds this playlist. Otherwise they just move this
     * playlist's cursor and redraw the rows, without playing anything.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);

            } else {
                return;
            }

            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607608487_35bbcad123");

        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            if(isPlayingThisPlaylist()) {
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // The toggle starts from the resolved mode, so with nothing saved, SEQUENTIAL turns
            // into SHUFFLE.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes the mode to this playlist, to the service's playlist (which may be the same object),
     * and to the PLAYLIST_MODE preference that getShuffleMode reads first, so all three agree. A
     * notice is shown only when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notice) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0) {
            showMessage(notice);
        }
    }

    /**
     * The service gets the mode through its setRepeatMode rather than through its playlist. The
     * mode then goes to this playlist and to the REPEAT_MODE preference that getRepeatMode reads
     * when a reloaded list arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notice) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0) {
            showMessage(notice);
        }
    }

    /**
     * Saves what onCreate reads back: the pending lookup item, the last failed stream, the dialog
     * contents, the spinner and refresh flags, and the title. The scroll offset is read from the
     * dialog's scroll view only while the dialog is showing; otherwise no offset is saved and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // The key spelling "LastBad7Html" must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        // Saved state is restored in onCreate().
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Items handled here return true. The repeat items need a playlist, while the shuffle items
     * and unknown ids leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch(id) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled is false after the change, so the superclass also receives this item.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Stop is sent even when the service is playing another playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The scroll position is stored before the expansion replaces the list, and
                // updatePlaylistView restores it afterwards.
                saveListState();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1607608487_35bbcad123");

                break;
            case R.id.share:
                String text = "";

                // The share text comes from the service's current track when there is one:
                // "listening to" the now-playing title unless it is empty or no_track, followed by
                // the stream URI for remote items. Otherwise buildNowPlayingText describes the
                // playlist's current item, and if everything is empty the station name is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Check current track.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }

                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the title plus a parenthesised artist, album and year, each included only when
     * non-empty, then the URI for remote items, and wraps the result in listening_to. For example,
     * title "T", artist "A", no album and year "1999" give "T (A, 1999)". An empty title uses the
     * URI alone; if both are empty the result is "", which callers replace with the station name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String info = item.title;
            if (info != null && info.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    info = info + " (";
                    if (haveArtist) {
                        info = info + artist;
                        if (haveAlbum) {
                            info = info + ", " + album;
                        }
                        if (haveYear) {
                            info = info + ", " + year;
                        }
                    } else if (haveAlbum) {
                        info = info + album;
                        if (haveYear) {
                            info = info + ", " + year;
                        }
                    } else if (haveYear) {
                        info = info + year;
                    }
                    info = info + ")";
                }

                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info = info + item.uri;
                }
                nowPlayingText = info;

            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * The group id picks the action, and the item id carries the playlist index set by
     * onCreateContextMenu; an item id of -1 goes to the superclass. Groups 1 to 3 set the
     * ringtone, notification or alarm sound. They first need system-settings write access, then
     * storage permission, before SetRingtoneService is started.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {

            case 1:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    } else {
                        requestSoundPermission(1, menuItemIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    } else {
                        requestSoundPermission(2, menuItemIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    } else {
                        requestSoundPermission(3, menuItemIndex);
                    }
                }
                break;

            // Shares the chosen row's description, falling back to the station name.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Only an item that exists in the playlist opens the progress dialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        // The lookup task is started when the progress dialog is prepared.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a downloadable, non-live track into the cache and plays it once done. The
            // reply PendingIntent wraps a PLAY intent for AudioService with the track index,
            // player type 3, the playlist id, the manager's package prefix, the title when
            // present, and a further PendingIntent for the manager's load intent. Each
            // PendingIntent gets its own request code from RequestCodes.next, so the two do not
            // resolve to the same PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int token = RequestCodes.next();
                        PendingIntent replyIntent = null;

                        // Create play intent to use once the track has been cached.
                        Playlist activePlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent;
                        {
                            playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (activePlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", activePlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1607608487_35bbcad123_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                            }
                            Intent playIntentManager = Shoutcastradio_1607608487_35bbcad123_PlaylistManager.createLoadIntent(this,
                                    "Shoutcastradio_1607608487_35bbcad123_playlist.json");
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            playIntentManager,
                                            0
                                    ));

                            replyIntent = PendingIntent.getService(this, token, playIntent, 0);
                        }

                        if (replyIntent != null) {
                            // A bound cache service gets the download request directly, with the
                            // reply PendingIntent passed along.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, replyIntent);
                            } else {
                                // Cache service is not bound; start it with the download request.
                                Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", replyIntent);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607608487_35bbcad123");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without playing it: AUTOPLAY is false when the service has to be
            // started by intent, and queueDownload is used when it is bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Acts only while the cache service is bound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row.
            case 14:
                // fall through

            case 15:
                playTrack(menuItemIndex);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607608487_35bbcad123");
                break;

            // Pause here, and stop in group 17, act only when the chosen row is the current item
            // of the playlist the service holds; any other row is ignored.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        isCurrentPlaylist = isCurrentPlaylist && playlist.isCurrentIndex(menuItemIndex);
                        if (isCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        isCurrentPlaylist = isCurrentPlaylist && playlist.isCurrentIndex(menuItemIndex);
                        if (isCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;


            // Resets the stored progress for the row's URI to 0, stopping playback first if that
            // row is the one playing. Rows are redrawn only when something changed, and nothing
            // happens without a service.
            case 18:
            {
                if (audioService != null) {
                    boolean changed = false;
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        isCurrentPlaylist = isCurrentPlaylist && playlist.isCurrentIndex(menuItemIndex);
                        if (isCurrentPlaylist) {
                            changed = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                changed = true;
                                audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            }
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached copy, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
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
     * Takes the ringtone type passed to setRingtone (1, 2 or 4), not the menu group. 3 and any
     * other value throw IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int stringId = -1;
        switch(ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;

            case 2:
                stringId = R.string.notification_sound;
                break;

            case 4:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * True only in the MEDIA_MOUNTED state, so a read-only mount counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as available; only a reported PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the result is
     * always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the group and the track index, then asks the user to open the system write-settings
     * screen for this package. That screen is started with request code 50, which onActivityResult
     * uses to resume the flow. Cancel, or dismissing the dialog, resets both stored values to -1.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int index) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(settingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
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

    /**
     * Second step, which needs WRITE_EXTERNAL_STORAGE. Without it, the system request is made with
     * the group as request code, after a rationale dialog when the platform asks for one, and
     * onRequestPermissionsResult finishes the job. With it, the group is mapped to a ringtone type
     * at once: 1 to 1, 2 to 2, and 3 to 4.
     */
    private void requestSoundPermission(final int ringtoneType, int index) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // permissionRequestCode still holds the group here because this
                                // listener runs later, and only Cancel or dismissal resets it.
                                ActivityCompat.requestPermissions(Shoutcastradio_1607608487_35bbcad123.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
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

            } else {

                // Permission not yet requested, so request it.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        } else {
            // Permission already granted.
            switch (ringtoneType) {
                case 1:
                    setRingtone(pendingRingtoneType, 1);
                    break;
                case 2:
                    setRingtone(pendingRingtoneType, 2);
                    break;
                case 3:
                    setRingtone(pendingRingtoneType, 4);
                    break;
                default:
                    break;
            }
            // Clears the request once it has been handled, so a later result cannot replay it.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index with an item, an item
     * that is not a live stream, and for ringtones (type 1) a phone. Each failure shows a toast.
     * On success, the item, the playlist's folder and the type go to SetRingtoneService, whose
     * reply actions are registered in onStart.
     */
    private void setRingtone(int index, int ringtoneType) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if(item != null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;

                }
                if(!isPhoneAvailable() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each added item uses its group to name the action and the row index as its id, and
     * onContextItemSelected decodes both. An invalid index gets no items at all, the track-info
     * entry needs a non-null item, and the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (isPhoneAvailable()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Request 50 returns from the write-settings screen. Access is checked again instead of
     * relying on the result code, and the flow moves on to the storage step only when both stored
     * values are set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    requestSoundPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the menu groups used in requestSoundPermission and map to ringtone
     * types 1, 2 and 4; a denied or empty result does nothing. Other codes go to the superclass,
     * and the stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For an expandable playlist, this refreshes ads and reacts to the manager's stored status.
     * EXPANDED starts a new expansion, SAVED reloads the saved file if it is at most a day old,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Shoutcastradio_1607608487_35bbcad123_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stores the scroll position so restoreListPosition finds it after a reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, both services are unbound and all three receivers
     * are removed. The time text is left visible after the blink stops, and the title and seek bar
     * views are cleared so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Shoutcastradio_1607608487_35bbcad123_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // serviceBinding also covers a bind that has not connected yet, which still needs
        // unbindService.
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a running info lookup and drops the service reference; the pending item is cleared
     * so nothing points at a lookup that no longer runs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef yields the service object, which is cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            updatePlaybackUi();

            // Resume blinking the current time if this playlist is paused.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already holds a non-empty playlist that is this one, the screen
            // adopts the service's object so both share one playlist. An empty or missing service
            // playlist is replaced by this screen's, and a different non-empty playlist is left in
            // place. A pending autoPlayTrack, or else resumeFromStart, then plays here without the
            // stopped-or-paused check that updatePlaylistView makes.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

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

        // called when the connection is lost
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    /**
     * On connection the cache service switches to the shared "audio_cache.dat" and merges this
     * screen's cache file into it before CacheSyncTask starts, so the task reconciles the merged
     * entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1607608487_35bbcad123_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1607608487_35bbcad123.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Binding and receiver registration are guarded by flags and null checks, so a repeated
     * onStart without an onStop in between does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // Bind to AudioService:
        if(!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive broadcasts from AudioService:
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607608487_35bbcad123.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls right away; this does nothing until a service reference exists
        // that holds this playlist.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1607608487_35bbcad123_activity_title);
        boolean restoredTrackInfo = false;

        // Inflate the radio controls into the music controls stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        // seekListener passes drags on to the service only while this playlist is the one playing.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // The list layout is set up before any playlist is shown; updatePlaylistView attaches the
        // adapter later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Restores what onSaveInstanceState saved. restoredTrackInfo becomes true when the info
        // dialog was open or a lookup was pending, and that makes the playlist load below use a
        // max age of 0.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredTrackInfo = true;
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
        }

        Intent startIntent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreation after a rotation
        // does not play the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Each run shows the service position, or 0:00 when it is -1. It posts itself again one
        // second later only while the service is playing, so the poll ends on its own after a
        // pause or stop. It posts on the seek bar when one exists and on the time view otherwise.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPosition = audioService.getPosition();

                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText("0:00");
                        }

                        // Post ourselves again if still playing.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    } else {
                        int seekPosition = audioService.getPosition();

                        if (seekPosition != -1) {
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            setCurrentTimeText("0:00");
                        }

                        // Post ourselves again if still playing.
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };

        // Each tick flips the time text between visible and invisible; every place that stops the
        // timer then forces the text visible again.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        resumeFromStart = false;
        // Without a stored playlist, expandable track arrays are first loaded from the saved JSON,
        // up to 24 hours old. If that fails, PLAYLIST_NOT_LOADED triggers an
        // expand. Arrays that are not expandable are built into a playlist directly.
        if (!Shoutcastradio_1607608487_35bbcad123_PlaylistManager.isLoading(this)) {
            // isExpandable decides, from the type and file arrays, whether the manager has to
            // build the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1607608487_35bbcad123_track_types, R.array.Shoutcastradio_1607608487_35bbcad123_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // The day limit becomes 0 when the info dialog is being restored.
                long maxAge = (!showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(maxAge);

            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1607608487_35bbcad123/radio_playlist_20";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Shoutcastradio_1607608487_35bbcad123_track_files,
                        R.array.Shoutcastradio_1607608487_35bbcad123_track_titles,
                        R.array.Shoutcastradio_1607608487_35bbcad123_track_descriptions,
                        R.array.Shoutcastradio_1607608487_35bbcad123_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                updatePlaylistView();
            }
        } else {

            // While the manager is already busy, the flags come from saved state on recreation and
            // are recomputed only on a fresh start. A running expansion gets its spinner back.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1607608487_35bbcad123_track_types, R.array.Shoutcastradio_1607608487_35bbcad123_track_files);
            }

            if (Shoutcastradio_1607608487_35bbcad123_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor use the toolbar theme's text color until onToolbarSwatchReady
        // supplies a color.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs. Dialog 2 shows track info in a layout kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and dialog 3 is the indeterminate progress shown
     * during a lookup. Closing dialog 2 with OK or by cancelling clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so it is
                // built again next time instead of reused; with no task running, cancelling does
                // nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    /**
     * For dialog 2, each of the artist, album, year, stream and description sections shows its
     * heading, divider and text only when its field is non-empty, and the title falls back to
     * track_has_no_title. For dialog 3, this starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // Restore the saved scroll position once laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // For a live stream, stream info is queried unless the URI equals the last failed one,
            // in which case empty info is shown at once. An asset is read from the app's assets,
            // and anything else is fetched by RemoteTrackInfoTask.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // A failed lookup keeps the page in lastBadHtml and still shows the
                        // dialog, with empty info (Shoutcastradio_1607608487_35bbcad123_DownloadListener).
                        StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1607608487_35bbcad123_DownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoCallback listener = new Shoutcastradio_1607608487_35bbcad123_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        // Path example: folder "radio" and file "a.mp3" give "radio/a.mp3", while
                        // a null or empty folder leaves "a.mp3". Without a playlist, the default
                        // audio folder is used.
                        String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the dialog is removed in a posted runnable that runs after
            // this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * An overall color of -1 means none and leaves the background as it is. The icon color goes to
     * applyThemeColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int overallColor, int iconColor) {
        if (overallColor != -1) {
            toolbarColor = overallColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(iconColor);
    }

    /**
     * Share is kept as an always-shown action when shareMenuVisible is true and removed otherwise.
     * The refresh item is kept only when refreshNeeded is true, and its stored reference lets
     * startRefreshProgress expand it; a start requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareMenuVisible) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1607608487_35bbcad123_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev513556.app519050.R.array.activity_000_classes);
    }

    /**
     * Unlike getShuffleMode, this has no playlist or service fallback: nothing saved means OFF.
     * The playlist manager receiver reads it so a reloaded list keeps the user's choice.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode finalRepeatMode = null;
        String saved = getAudioPrefs().getString("REPEAT_MODE", null);
        if (saved != null) {
            finalRepeatMode = Playlist.RepeatMode.valueOf(saved);
        }
        if (finalRepeatMode == null) {
            finalRepeatMode = Playlist.RepeatMode.OFF;
        }
        return finalRepeatMode;
    }

    /**
     * Runs off the main thread after the cache service connects. It brings each playlist item's
     * cache entry in line with the files on disk and with the player, and onPostExecute redraws
     * the rows when anything changed. activity must be set before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1607608487_35bbcad123 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Bring the cache state of each playlist item up to date.
            Playlist activePlaylist = activity.playlist;
            boolean changedAny = false;

            final AudioCacheService cacheService = activity.audioCacheService;
            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // is false.
            if(activePlaylist != null && cacheService != null) {
                boolean onWifi = NetworkState.isWifi();

                final AudioService player = activity.audioService;
                if (player != null) {
                    boolean isCurrentPlaylist = activePlaylist.isSamePlaylist(player.getPlaylist());
                    // When the service plays another playlist, each item is compared against
                    // AudioItem.empty() instead of the player's item.
                    AudioItem currentItem = (isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty());
                    int count = activePlaylist.size();
                    // isCancelled is checked before each item, so cancel(true) in onStop ends the
                    // loop early.
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activePlaylist.getItem(index);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if(cacheService.contains(uri)) {
                                CacheItem cache = cacheService.getCacheItem(uri);

                                // The downloaded flag is kept only while the cached file exists;
                                // otherwise it is cleared.
                                if(cache.cached) {
                                    if (!activity.cacheFileExists(cacheService, cache.fileName)) {
                                        cacheService.setCached(uri, false);
                                        changedAny = true;
                                    }
                                } else if(cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(cacheService, cache.fileName)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedAny = true;
                                }

                                CacheItem.CacheState state = cache.state;
                                // On Wi-Fi, QUEUED downloadable, non-live items are queued again.
                                // A PLAYING or STREAMING mark on any item the player is not on
                                // becomes STOPPED.
                                if(onWifi && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changedAny = true;
                                }
                            }

                            // The item the player is on is marked STREAMING, PLAYING or PAUSED
                            // after the checks above, so this mark takes effect over the STOPPED
                            // reset.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changedAny = true;
                                } else if (player.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changedAny = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player, only the file-existence checks run.
                    int count = activePlaylist.size();
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activePlaylist.getItem(index);
                        if(item != null) {
                            String uri = item.uri;
                            if(cacheService.contains(uri)) {
                                CacheItem cache = cacheService.getCacheItem(uri);
                                if(cache.cached) {
                                    if(activity.cacheFileExists(cacheService, cache.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(uri, false);
                                } else {
                                    if(cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(activity.cacheFileExists(cacheService, cache.fileName)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedAny = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(changedAny);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Skipped when the task was cancelled or nothing changed; otherwise every row is rebound.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
