/*
 * Runs the station list screen of a radio player: it binds to a playback service and an audio
 * cache service, shows the playlist in a RecyclerView and keeps the play, pause, seek and time
 * controls in step with local broadcasts. The playlist is either built at once from four resource
 * arrays or, when expandable, loaded or expanded by a separate playlist-manager service whose
 * broadcasts replace the `playlist` field and hand it to the playback service. onStart binds both
 * services and registers three receivers; onStop saves an expandable playlist, unbinds,
 * unregisters and releases cached views, so most UI updates only happen between the two. Shuffle
 * and repeat choices live in shared preferences and are reapplied to each playlist that arrives.
 * Context-menu choices are decoded from menu group and item ids into ringtone setting behind two
 * permission flows, sharing, cache downloads and a track-info dialog filled by background tasks.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the control buttons and is passed three times to
 * PlaylistAdapter in updatePlaylistView, so row taps and row context menus also come back here as
 * onItemClick and onCreateContextMenu.
 */
public class Shoutcastradio_1608033043_044e021a5d extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Each receiver field is null while its receiver is unregistered; onStart creates and
     * registers one only when the field is null, and onStop unregisters it and nulls the field, so
     * a non-null value means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback service's state, position, now-playing text and error broadcasts, but
     * only while isPlayingPlaylist() holds; when the service plays some other playlist every
     * broadcast is dropped, so this screen does not show that playlist's progress or titles.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String caption;
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateString = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState and NullPointerException when the extra is missing, so the
                    // sender has to put a state name in every state broadcast.
                    switch(AudioService.PlaybackState.valueOf(stateString)) {
                        case Stopped:
                            // onStop nulls seekBar to release the view, so it is looked up again
                            // here before being reset to the start.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Stopping the blinker alone could leave the time hidden if the last
                            // tick made it invisible, so the view is forced visible each time
                            // blinking ends.
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it holds a real track title; if it
                            // already shows the no_track placeholder, that text is kept after a
                            // stop.
                            if (statusText != null &&
                                    !statusText.equals(
                                            getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // While preparing, the service's now-playing text is shown at once and the
                        // time is reset to 0:00, because position broadcasts only start once the
                        // track is playing; passing true shows the pause button during
                        // preparation.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // updateNowPlayingUi reads position and title from the service and
                        // restarts the one-second progress ticks, which do not come from
                        // broadcasts.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pausing starts the blinker so the frozen time flashes; the Stopped,
                        // Preparing and Playing branches stop it again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Tell the list to update itself
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows reflect playback state, so every state change redraws the whole list; a
                    // null adapter means updatePlaylistView has not run yet and there are no rows
                    // to redraw.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra(
                                EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        int newPosition = intent.getIntExtra(
                                EXTRA_SEEK_POSITION, 0);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    caption = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    if (caption == null || caption.length() == 0) {
                        caption = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() ==
                                        AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(
                                            getString(R.string.no_track))) {
                                caption = "";
                            }
                        }
                    }
                    setTrackTitle(caption);
                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                } else if (BROADCAST_ERROR.equals(action)) {
                    // An error message takes the place of the track title; a broadcast without a
                    // message leaves the title as it was.
                    caption = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (caption != null) {
                        setTrackTitle(caption);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion from the resource arrays, and an expansion error
     * stops the refresh progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // This is worked out before `playlist` is replaced: true when the service's
                // playlist is the same as the current one or the service has none yet, false when
                // no service is bound, so it is only true with a non-null audioService.
                boolean playingPlaylist = false;
                if (audioService == null) {
                    playingPlaylist = false;
                } else {
                    if (audioService.getPlaylist() != null) {
                        playingPlaylist =
                                audioService.getPlaylist().isSamePlaylist(
                                        playlist);
                    } else {
                        playingPlaylist = true;
                    }
                }

                // Remember settings
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                // Repeat mode comes from preferences, default OFF, and shuffle from
                // getPlaylistMode, which also prefers the stored value; both are copied onto the
                // new playlist so a reload keeps the user's choices. valueOf throws if the stored
                // repeat string is not a RepeatMode name.
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                // Get updated playlist
                Playlist newPlaylist =
                        Shoutcastradio_1608033043_044e021a5d_PlaylistManager.getCurrentPlaylist();
                // The manager hands the result over through its static current-playlist holder; a
                // null result leaves the current playlist, list and service untouched.
                if (newPlaylist != null) {
                    // The service gets the new playlist before updatePlaylistView runs, because
                    // that method compares the playlist with the service's and may start a pending
                    // auto-play.
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Apply playlist to audio service if possible
                    applyPlaylistToService(playlist);
                    updatePlaylistView();

                    // Save the updated playlist
                    savePlaylist();

                    // savePlaylist above has already sent the new playlist to the manager for
                    // saving; a service that was playing this playlist, or had none, now takes the
                    // new object directly.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Force UI update
                    updateNowPlayingUi();

                    // A paused state broadcast may have come before this reload, so the blinker is
                    // restarted here when the service is paused on this playlist.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays; the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as the loaded case, except no save request is sent, because
                // expandPlaylist asks the manager to save after expanding, and the now-playing UI
                // is not refreshed here.
                boolean playingPlaylist = false;
                if (audioService == null) {
                    playingPlaylist = false;
                } else {
                    if (audioService.getPlaylist() != null)
                        playingPlaylist =
                                audioService.getPlaylist().isSamePlaylist(
                                        playlist);
                    else
                        playingPlaylist = true;
                }

                // Remember settings
                Playlist.RepeatMode oldRepeatMode2 = Playlist.RepeatMode.valueOf(
                        getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode oldShuffleMode2 = getPlaylistMode();

                Playlist newPlaylist =
                        Shoutcastradio_1608033043_044e021a5d_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode2;
                    playlist.shuffleMode = oldShuffleMode2;
                    // Apply playlist to audio service if possible
                    applyPlaylistToService(playlist);
                    updatePlaylistView();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh indicator is collapsed even when the manager returned no playlist,
                // so a failed expansion does not leave it spinning.
                disableRefreshAction();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // The status string must be a PlaylistStatus name or valueOf throws; only
                // ERROR_EXPANDING changes anything, by stopping the refresh indicator.
                String statusString =
                        intent.getStringExtra(PARAM_STATUS);
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            disableRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * One file name is used for loading, expanding, saving and the reload intent built for
     * download autoplay, so all of them read and write the same saved playlist.
     */
    private static final String SAVED_PLAYLIST_FILENAME =
            "Shoutcastradio_1608033043_044e021a5d_playlist.json";

    /**
     * Preferences file for the shuffle and repeat keys below; the list position and playback state
     * are kept in the separate getPreferences(MODE_PRIVATE) file instead.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev513556.app519050.AudioActivity";

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE =
            "REPEAT_MODE";
    /**
     * Set in onCreate and dereferenced without null checks by several handlers, so those handlers
     * can only run after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The EXTRA_ keys and BROADCAST_ actions below have to equal the strings used by the playback,
     * cache, ringtone and playlist-manager services; a mismatch drops the value or broadcast
     * without any error.
     */
    private static final String EXTRA_TRACK_INDEX =
            "com.mivorio.dev513556.app519050.extra.TRACK_INDEX";
    private static final String EXTRA_AUTO_PLAY =
            "com.mivorio.dev513556.app519050.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT =
            "com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_FROM_URI =
            "com.mivorio.dev513556.app519050.extra.FROM_URI";
    private static final String EXTRA_PLAYER_TYPE =
            "com.mivorio.dev513556.app519050.extra.PLAYER_TYPE";
    private static final String EXTRA_TITLE =
            "com.mivorio.dev513556.app519050.extra.TITLE";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev513556.app519050.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String ACTION_CACHE_DOWNLOAD =
            "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_AUTO_PLAY_TRACK =
            "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION =
            "fromNotification";
    /**
     * The playback-service broadcasts below are the actions the AudioServiceReceiver filter in
     * onStart listens for.
     */
    private static final String BROADCAST_STATE_CHANGED =
            "com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED";
    private static final String EXTRA_STATE =
            "com.mivorio.dev513556.app519050.extra.STATE";

    private static final String BROADCAST_POSITION_CHANGED =
            "com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED";
    private static final String EXTRA_SEEK_POSITION =
            "com.mivorio.dev513556.app519050.extra.SEEK_POSITION";

    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT";

    private static final String BROADCAST_TRACK_CHANGED =
            "com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED";

    private static final String BROADCAST_ERROR =
            "com.mivorio.dev513556.app519050.broadcast.ERROR";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE";

    private static final String BROADCAST_RINGTONE_SET =
            "com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR =
            "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR";

    private static final String PARAM_FILENAME =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
    private static final String PARAM_STATUS =
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
    /**
     * The playlist-manager actions contain this activity's class name, and the
     * PlaylistManagerReceiver filter registered in onStart lists all five.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1608033043_044e021a5d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1608033043_044e021a5d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1608033043_044e021a5d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1608033043_044e021a5d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.mivorio.dev513556.app519050.Shoutcastradio_1608033043_044e021a5d.PlaylistManager.broadcast.ERROR";

    ///////////////////////////////////////////////////////////////////////////
    ///// Fields
    ///////////////////////////////////////////////////////////////////////////
    int trackInfoScrollY;
    /**
     * Track-info fields hold the dialog's text between showTrackInfo and onPrepareDialog; they are
     * written to and read back from the instance state so a recreated activity can show the dialog
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The metadata task in flight; non-null while the progress dialog waits, and cancelled when
     * that dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info was asked for: the context menu sets it before showing the progress dialog,
     * onPrepareDialog reads it to pick a task, and it is saved as a parcelable so a recreated
     * activity resumes the request.
     */
    AudioItem trackInfoItem;
    /**
     * URI of the last stream whose status page failed; isNewHtml skips fetching the same URI
     * again. volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist-manager service; it picks the loading path
     * in onCreate, saving in onStop and reloading in onRestart, and it survives recreation through
     * the instance state.
     */
    private boolean playlistExpandable;
    private static boolean sFirstRun = true;
    /**
     * When true, the next service connection or playlist view update starts the first track and
     * clears the flag; onCreate sets it false.
     */
    private boolean expandPending;
    /**
     * The activity's current playlist: replaced by manager broadcasts, and swapped for the
     * service's own object on connect when both are the same playlist, so the two then share one
     * object.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    private static ParentChecker parentChecker = new ParentChecker();
    private Shoutcastradio_1608033043_044e021a5d.CacheRefreshTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * bindRequested keeps onStart from binding twice while a connection is still pending; onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; most callers test it for
     * null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart, so it is true once the bind has been
     * accepted, before the connection arrives.
     */
    private boolean cacheServiceBound;
    private TrackInfoHolder audioCacheBinding;
    private View trackInfoView;
    private int toolbarSwatchColor;

    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept apart from the view so it survives onStop releasing
     * the view and can be saved; comparing it with the no_track string tells a real title from the
     * placeholder.
     */
    private String statusText;
    /**
     * Views are looked up lazily; onStop nulls seekBar and trackTitleView, and the next use finds
     * them again with findViewById.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    /**
     * Flipped on every blink tick so the time alternates between visible and hidden.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from
     * background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the flag and then flips it, giving visible, invisible, visible and
            // so on; callers that stop the blinker set the view visible again because the last
            // tick may have hidden it.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * -1 means no request is pending. permissionRequestCode takes the context-menu group, 1
     * ringtone, 2 notification, 3 alarm; pendingRingtoneType actually holds the track position
     * passed from onContextItemSelected, which later becomes setTrackAsSound's track index.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra; updatePlaylistView or the
     * service connection plays it once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;

    /**
     * -1 until onCreate picks StationNames' default index; the station name is used as share text
     * when no track text exists.
     */
    int stationId = -1;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh item;
     * progressActionPending records an enableRefreshAction call made before that, which
     * onCreateOptionsMenu replays.
     */
    private MenuItem refreshMenuItem;
    private boolean progressActionPending;

    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Feature switches for the context menu: each one gates both adding its entry and handling it
     * in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Asks the playlist manager to load the saved playlist file, passing duration as the maximum
     * age in milliseconds; onCreate passes 0 when restoring track info and 24 hours, 86,400,000
     * ms, otherwise. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long duration) {
        Intent intent =
                new Intent(
                        "com.mivorio.dev513556.app519050.Shoutcastradio_1608033043_044e021a5d.PlaylistManager.action.LOAD",
                        null,
                        Shoutcastradio_1608033043_044e021a5d.this,
                        Shoutcastradio_1608033043_044e021a5d_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME,
                Shoutcastradio_1608033043_044e021a5d.
                        SAVED_PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS",
                duration);
        Shoutcastradio_1608033043_044e021a5d.this.startService(intent);
    }

    // The steps of showing a file's tags, called by Shoutcastradio_1608033043_044e021a5d_TrackInfoCallback and Shoutcastradio_1608033043_044e021a5d_ShowTrackInfoTask.
    void hideTrackInfoProgress() {
        // Only the task reference is dropped here; the progress dialog is removed elsewhere, by
        // showTrackInfo or the error paths in onPrepareDialog.
        trackInfoTask = null;
    }

    void resetTrackInfoState() {
        trackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * May be called from background callbacks: the task and item fields are cleared at once, while
     * all view and dialog work is posted to the UI-thread handler. The posted code builds the
     * dialog text into the trackInfo fields and shows TRACK_INFO_DIALOG, whose views
     * onPrepareDialog then fills from them.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog
                    // for it builds a new one and onPrepareDialog starts a fresh task.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    StreamInfo streamInfo = info;
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference, so only the very object it
                    // returns counts as no stream data.
                    if (streamInfo != null && streamInfo
                            != StreamInfo.empty()) {
                        String separator =
                                System.getProperty("line.separator");
                        // With a song title the item title and song are joined by two line
                        // separators: item "Radio One" and song "Track X" give "Radio One", an
                        // empty line, then "Track X"; an empty song title leaves just the item
                        // title.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                                item.title + separator + separator +
                                        streamInfo.getSongTitle() :
                                item.title;
                        // Builds five lines joined by the line separator: online or offline status
                        // (non-zero status means online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcast =
                                getString(streamInfo.status !=
                                                0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        separator +
                                        getString(R.string.metadata_current_listeners,
                                                streamInfo.currentListeners,
                                                streamInfo.uniqueListeners) +
                                        separator +
                                        getString(R.string.metadata_peak_listeners,
                                                streamInfo.peakListeners) +
                                        separator +
                                        getString(R.string.metadata_max_listeners,
                                                streamInfo.maxListeners) +
                                        separator +
                                        getString(R.string.metadata_bitrate,
                                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // This path sets artist, album and year to empty strings, so onPrepareDialog
                    // hides those three rows and shows only title, stream status and description.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog, which copies these fields into the dialog
                    // views.
                    Shoutcastradio_1608033043_044e021a5d.this.
                            showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Managed-dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog; any
     * other id goes to the superclass.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * The activity's playlist and the service's may be different objects, so both get the new mode
     * before it is stored in preferences. A null or empty message shows no toast, which the
     * options-menu callers rely on by passing null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                // commit writes the preference synchronously, so getPlaylistMode sees the new
                // value straight after.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, the activity's playlist field is set directly,
     * and the choice is stored so PlaylistManagerReceiver reapplies it to the next loaded
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one callback, which tells them apart by its `which` argument; back or a
     * tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, callback).
                setNegativeButton(android.R.string.cancel, callback).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The playing flag counts only while the service plays this activity's playlist; otherwise the
     * play button shows. Exactly one of play and pause is visible after each call, for the buttons
     * that exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing) {
            isPlaying = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last failed status page; null gives false.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult re-checks the permission and
     * replays the request; the negative button or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int type) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = type;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(
                                        writeSettingsIntent, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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

    private Toast toast = null;

    /**
     * Needs external-storage write permission. After an earlier denial a rationale dialog comes
     * first; the request code doubles as the permission request code so onRequestPermissionsResult
     * can map 1, 2 or 3 back to a ringtone type. With permission granted it acts at once: group 2
     * at position 5 becomes setTrackAsSound(5, TYPE_NOTIFICATION).
     */
    private void setRingtoneWithPermissionCheck(int requestCode,
                                                int type) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1608033043_044e021a5d.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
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
            } else {
                ActivityCompat.requestPermissions(Shoutcastradio_1608033043_044e021a5d.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 set nothing, but the pending request is still cleared.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(type,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(type,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(type,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(Shoutcastradio_1608033043_044e021a5d.this);
        }
        return allowed;
    }

    /**
     * One Toast object is reused, so a new message replaces the shown text rather than queueing
     * behind it.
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

    /**
     * A base color of -1 takes the text color of the toolbar theme; if that theme attribute
     * resolves to 0, toolbarColor keeps its previous value. The accent is derived from
     * toolbarColor, but the icons, title and time are tinted with toolbarColor itself. onCreate
     * calls this with -1 and onToolbarSwatchReady with the theme color.
     */
    private void applyThemeColors(int baseColor) {
        // -1 means: derive the color from the toolbar theme
        if (baseColor == -1) {
            int templateColorId = ThemeUtils.getThemeResId(
                    this, R.attr.toolbar_theme);
            if (templateColorId != 0) {
                baseColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, templateColorId));
                toolbarColor = baseColor;
            }
        } else {
            toolbarColor = baseColor;
        }
        toolbarAccentColor = toolbarColor;
        int templateColorId = ThemeUtils.getThemeResId(
                this, R.attr.toolbar_theme);
        if (templateColorId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, templateColorId),
                    toolbarColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView titleView =
                (TextView)findViewById(
                        R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView nowView =
                (TextView)findViewById(
                        R.id.time_current);
        if (nowView != null) {
            nowView.setTextColor(toolbarColor);
        }
        ImageView stopIcon =
                (ImageView)findViewById(
                        R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and the device has a phone radio (or the type is not ringtone); each
     * failed check shows a long toast. Otherwise SetRingtoneService gets the item, the playlist
     * folder and the type. A Wi-Fi-only device can still set a notification or alarm sound.
     */
    private void setTrackAsSound(int trackIndex,
                                 int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent =
                                    new Intent(
                                            Shoutcastradio_1608033043_044e021a5d.this,
                                            SetRingtoneService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM",
                                    trackItem);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Toast that we're unable to do this
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView)findViewById(
                            R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the position current on the activity's playlist, but takes the item from the adapter,
     * so nothing plays before updatePlaylistView has set one up. It hands the playlist to the
     * service and sends the play action with the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent controlIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                controlIntent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(controlIntent);
                // updateNowPlayingUi only sets the title when trackTitleView is null, so dropping
                // the reference makes the next refresh take the new track's title from the
                // service.
                trackTitleView = null;
                // Without a binding, the play intent is also bound so onServiceConnected refreshes
                // the UI once the connection arrives.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(controlIntent, playbackConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound, so update right now
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title can still be saved and
     * restored.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView)findViewById(
                            R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Only the alarm, notification and ringtone types map to a name; any other value throws
     * IllegalArgumentException, and setTrackAsSound only passes these three constants.
     */
    private String getRingtoneTypeName(int type) {
        int typeStringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return getString(typeStringId);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Applies a freshly loaded playlist to the audio service, keeping the current track if possible
    private void applyPlaylistToService(Playlist newPlaylist) {
        // With no playlist on the service, the new one is handed over unchanged. In both receivers
        // `playlist` already points at newPlaylist when this runs, so the check below compares the
        // service's old playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist =
                    audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // A service playlist that matches neither the current nor the new playlist belongs
                // to another screen, so the method returns and leaves the service alone.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // see if we can continue with the current item
                    int newPosition = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the item the service is
                    // playing. Otherwise the service's current item is searched in the new
                    // playlist by item and then by URI: old index -1 with the current item found
                    // at 5 gives 5; an item found nowhere gives -1, which leaves the new
                    // playlist's index as it was.
                    if (newPosition == -1 || !AudioItem.areSame(
                            oldPlaylist.getItem(newPosition),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPosition =
                                    newPlaylist.indexOf(
                                            currentItem);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(
                                        currentItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }

                // move current player state
                newPlaylist.playbackState =
                        audioService.getState();
            }
            // apply new playlist to audio player
            audioService.setPlaylist(newPlaylist);
            // The new playlist carries the service's playback state over before the service
            // switches to it.
            audioService.playerType = 3;
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the UI and restarts the blinker
     * if this playlist is paused. It then reconciles playlists: an empty service playlist gets
     * ours, the same playlist makes the activity adopt the service's object and repoint the
     * adapter, and a different playlist is left playing. Last it plays a pending auto-play index
     * or, with expandPending, track 0.
     */
    private ServiceConnection playbackConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    audioService =
                            (AudioService)((ServiceBinder)service).serviceRef.get();
                    serviceBound = true;
                    updateNowPlayingUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }

                    if (playlist != null && audioService != null) {
                        Playlist old =
                                audioService.getPlaylist();
                        if (old == null || old.size() == 0) {
                            audioService.setPlaylist(
                                    playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        } else {
                            if (playlist.isSamePlaylist(old)) {
                                // Sharing the service's object means index and playback state
                                // changes by either side show up in both.
                                playlist = old;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter)recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(playlist);
                                }
                            }
                        }

                        if (autoPlayTrackIndex >= 0) {
                            playTrack(autoPlayTrackIndex);
                            autoPlayTrackIndex = -1;
                            expandPending = false;
                        } else {
                            if (expandPending) {
                                playTrack(0); // Play from beginning
                                expandPending = false;
                            }
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    // Calls switchCache with the shared cache file name and then mergeCache with
                    // this activity's own file, in that order.
                    audioCacheService =
                            (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                    cacheServiceBound = true;
                    audioCacheService.switchCache("audio_cache.dat");
                    audioCacheService.mergeCache("Shoutcastradio_1608033043_044e021a5d_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the flag lets the next onStart bind again; audioCacheService keeps
                    // its value until onStop nulls it.
                    cacheServiceBound = false;
                    audioCacheBinding = null;
                }
            };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // The service is offered only while it plays this playlist; null otherwise.
            return isPlayingPlaylist() ? audioService : null;
        }
    };
    /**
     * Each run copies the service position to the seek bar and time text (0:00 for -1) and
     * reschedules itself one second later only while the service is playing, so ticking ends by
     * itself on pause or stop. updateNowPlayingUi starts it and onStop removes it from the time
     * view.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int position = audioService.getPosition();
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setCurrentTimeText(TimeFormatter.format(position));
                            } else {
                                seekBar.setProgress(position);
                                setCurrentTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        } else {
                            int position = audioService.getPosition();
                            if (position != -1) {
                                setCurrentTimeText(TimeFormatter.format(position));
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

    /**
     * Builds an empty playlist with this screen's name, stored shuffle mode, repeat OFF and owner
     * class, sets it as the manager's current playlist, and sends EXPAND with the four
     * resource-array ids and the save file name. The local `playlist` shadows the field, which
     * stays unchanged until PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev513556.app519050.Shoutcastradio_1608033043_044e021a5d.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Shoutcastradio_1608033043_044e021a5d_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        // Same name as the playlist built directly in onCreate.
        playlistBuilder.name = "Shoutcastradio_1608033043_044e021a5d/radio_playlist_72";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist playlist =
                playlistBuilder.build();
        Shoutcastradio_1608033043_044e021a5d_PlaylistManager.setCurrentPlaylist(playlist);
        intent.
                putExtra(
                        "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Shoutcastradio_1608033043_044e021a5d_track_files);
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1608033043_044e021a5d_track_titles);
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1608033043_044e021a5d_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1608033043_044e021a5d_track_types);
        intent.putExtra(
                PARAM_FILENAME,
                Shoutcastradio_1608033043_044e021a5d.
                        SAVED_PLAYLIST_FILENAME);

        // Let the PlaylistManager save the playlist after expanding it
        intent.putExtra(
                "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or an expansion error collapses it;
        // before the menu exists the request is deferred through progressActionPending.
        enableRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as its three listeners; later calls
     * only swap in the current playlist. After restoring the scroll position it handles a pending
     * auto-play: it plays when the service is stopped, or paused on a different playlist, and
     * leaves a paused copy of this playlist paused.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.
                        setAdapter(
                                new PlaylistAdapter(
                                        this,
                                        this,
                                        this,
                                        playlist,
                                        R.layout.audio_list_row_shoutcastradio_1608033043_044e021a5d));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();

            if (playlist != null) {
                if (audioService != null) {
                    // The pending index is cleared whether or not it played: index 2 with the
                    // service paused on this playlist plays nothing and becomes -1. With no
                    // service yet, the index stays for onServiceConnected.
                    if (autoPlayTrackIndex >= 0) {
                        boolean shouldPlay =
                                playlist.isSamePlaylist(audioService.getPlaylist());

                        boolean doPlay =
                                audioService.isStopped();
                        if (doPlay || (audioService.isPaused() &&
                                !shouldPlay)) {
                            playTrack(autoPlayTrackIndex);
                        }

                        autoPlayTrackIndex = -1;
                        expandPending = false;
                    } else {
                        if (expandPending) {
                            boolean shouldPlay =
                                    playlist.isSamePlaylist(audioService.getPlaylist());

                            boolean doPlay =
                                    audioService.isStopped();
                            if (doPlay || (audioService.isPaused() &&
                                    !shouldPlay)) {
                                playTrack(0);
                            }

                            expandPending = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Private preferences under PREFS_NAME, shared by every call in this class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Uses the saved mode, then the playlist's mode, then the service's mode, and SEQUENTIAL when
     * none exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getPrefs().getString(PREF_PLAYLIST_MODE, null);
        // valueOf throws if the stored value is not a ShuffleMode name.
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

    /**
     * Reads the list position saved by saveListState, default 0, from the activity's own
     * preferences file.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, such as a row taller
     * than the screen, together with the playlist's playback state name and current index; nothing
     * is written before a layout manager exists.
     */
    private void saveListState() {
        int index = 0;

        if (layoutManager != null) {
            index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard used across the class for acting on or showing the service's state: true only when
     * the service exists and plays the same playlist as this activity.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, gives false.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        String state =
                Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expanding the refresh item's action view serves as the busy indicator; without the menu item
     * the request waits in progressActionPending for onCreateOptionsMenu.
     */
    private void enableRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    /**
     * Also clears a request still waiting for the menu.
     */
    private void disableRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Acts only while this playlist is playing. The title is taken from the service only when
     * trackTitleView is null, after onStop or playTrack released it, so it does not overwrite a
     * title set by a broadcast.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting leaves a single pending tick, even when this
                        // runs several times in a row.
                        currentTimeView.removeCallbacks(this.progressUpdater);
                        currentTimeView.
                                postDelayed(this.progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // The button state follows the service's current isPlaying, not the argument of any
            // earlier call.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends the current playlist to the manager for saving under SAVED_PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev513556.app519050.Shoutcastradio_1608033043_044e021a5d.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Shoutcastradio_1608033043_044e021a5d_PlaylistManager.class);
        intent.putExtra(
                PARAM_FILENAME,
                Shoutcastradio_1608033043_044e021a5d.
                        SAVED_PLAYLIST_FILENAME);

        // The playlist is put in the manager's static holder before the SAVE intent is sent, so it
        // is in place when the request is handled.
        Shoutcastradio_1608033043_044e021a5d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Count playback request
        getEventName();
        // The analytics event is logged with fixed category, action and label strings.
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608033043_044e021a5d");
    }

    /**
     * Each entry uses the menu group as the action and the item id as the row position;
     * onContextItemSelected decodes the pair. An invalid position gives an empty menu, and the
     * track-info entry needs a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(
                            6,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, which setTrackAsSound checks again
                // when the entry is used.
                if (ringtoneEnabled && hasPhoneRadio()) {
                    menu.add(
                            1,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(
                            2,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(
                            3,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4,
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        switch (requestCode) {
            // Code 50 comes back from the write-settings screen. The result code is not used;
            // canWriteSettings is checked instead, and a stored request replays, for example
            // ringtone on row 4 becomes setRingtoneWithPermissionCheck(1, 4), which then handles
            // storage permission.
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1) {
                        if (pendingRingtoneType != -1) {
                            setRingtoneWithPermissionCheck(permissionRequestCode,
                                    pendingRingtoneType);
                        }
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        // The superclass also sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            // Play hands the activity's playlist to the service and plays its current index, 0
            // without a playlist, so it can switch the service away from another screen's
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608033043_044e021a5d");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this playlist plays, previous and next go to the service; otherwise only
                // the activity's own cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, so the stored preference decides the current
                // state before the playlist's own mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateContextMenu; -1 goes to the
        // superclass unhandled.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            int itemClicked = item.getGroupId();
            switch (itemClicked) {
                case 1:
                    if (ringtoneEnabled) {
                        // For the ringtone, notification and alarm groups, write-settings
                        // permission is checked first and storage permission inside
                        // setRingtoneWithPermissionCheck, so both may be asked for before the
                        // sound is set.
                        if (canWriteSettings()) {
                            setRingtoneWithPermissionCheck(1,
                                    position);
                        } else {
                            requestWriteSettingsPermission(1,
                                    position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermissionCheck(2,
                                    position);
                        } else {
                            requestWriteSettingsPermission(2,
                                    position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermissionCheck(3,
                                    position);
                        } else {
                            requestWriteSettingsPermission(3,
                                    position);
                        }
                    }
                    break;
                // Share sends plain text through ACTION_SEND; the toasts cover a missing playlist
                // or item, and no activity starts then.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                // buildNowPlayingText is empty for an item with neither title nor
                                // uri; the station name is used then.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download-then-play: a PLAY intent for AudioService carries the track index,
                // player type, playlist id, manager action prefix, title and a PendingIntent that
                // reloads the saved playlist. It is wrapped in a PendingIntent and given to the
                // cache service, directly when bound or through a DOWNLOAD intent otherwise.
                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem =
                                playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() &&
                                !downloadItem.type.isLiveStream()) {
                            // PendingIntents that differ only in extras match each other, so each
                            // one gets a new request code from RequestCodes.next() to keep
                            // requests for different tracks from replacing one another.
                            int requestCode = RequestCodes.next();
                            Playlist itemPlaylist = playlist;
                            String title = downloadItem.title;

                            // Create autoplay intent
                            Intent playIntent =
                                    new Intent(
                                            "com.mivorio.dev513556.app519050.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            playIntent.putExtra(
                                    EXTRA_TRACK_INDEX,
                                    position);
                            playIntent.putExtra(
                                    EXTRA_PLAYER_TYPE,
                                    3);
                            if (itemPlaylist != null) {
                                playIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        itemPlaylist.id);
                            }
                            playIntent.putExtra(
                                    EXTRA_PLAYLIST_MANAGER_PREFIX,
                                    Shoutcastradio_1608033043_044e021a5d_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(EXTRA_TITLE, title);
                            }
                            Intent playlistLoadIntent =
                                    Shoutcastradio_1608033043_044e021a5d_PlaylistManager.createLoadIntent(
                                            Shoutcastradio_1608033043_044e021a5d.this,
                                            SAVED_PLAYLIST_FILENAME);
                            playIntent.
                                    putExtra(
                                            "com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.
                                                    getService(Shoutcastradio_1608033043_044e021a5d.this,
                                                            RequestCodes.next(),
                                                            playlistLoadIntent,
                                                            0));

                            PendingIntent autoplayIntent =
                                    PendingIntent.
                                            getService(
                                                    this,
                                                    requestCode,
                                                    playIntent,
                                                    0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as an intent that starts AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            downloadItem.uri,
                                            false,
                                            true,
                                            autoplayIntent);
                                } else {
                                    Intent intent =
                                            new Intent(
                                                    ACTION_CACHE_DOWNLOAD,
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.
                                            putExtra(
                                                    EXTRA_FROM_URI,
                                                    downloadItem.uri);
                                    intent.
                                            putExtra(
                                                    EXTRA_AUTO_PLAY,
                                                    true);
                                    intent.
                                            putExtra(
                                                    EXTRA_AUTOPLAY_INTENT,
                                                    autoplayIntent);
                                    startService(intent);
                                }

                                // Count playback request
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608033043_044e021a5d");
                            } else {
                                // Unable to create PendingIntent
                                Toast toast =
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay, by direct call when the cache service is
                // bound or by intent otherwise; live streams and items that are not downloadable
                // are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem =
                                playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() &&
                                !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(downloadItem.uri);
                            } else {
                                Intent intent =
                                        new Intent(
                                                ACTION_CACHE_DOWNLOAD,
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        EXTRA_FROM_URI,
                                        downloadItem.uri);
                                intent.putExtra(
                                        EXTRA_AUTO_PLAY,
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem =
                                playlist.getItem(position);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);

                    // Count playback request
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608033043_044e021a5d");
                    break;
                // Pause and stop reach the service only when the row is the current track of the
                // playlist the service is playing; other rows do nothing.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean commandService = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    commandService = true;
                                }
                            }
                            if (commandService) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent playIntent =
                                        new Intent(
                                                audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                                startService(playIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean commandService = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    commandService = true;
                                }
                            }
                            if (commandService) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent stopIntent =
                                        new Intent(
                                                audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                // For the current track, playback stops and the stored progress is reset to 0; for
                // another row only the progress is reset, and only with the cache service bound.
                // The rows are redrawn only when one of these happened.
                case 18: // Play 'from beginning'
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean commandService = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    commandService = true;
                                }
                            }

                            if (commandService) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                audioService.stopPlayback();

                                if (audioCacheService !=
                                        null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                            } else {
                                if (audioCacheService != null) {
                                    commandService = true;
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                            }
                            if (commandService) {
                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached copy by direct call when the cache service is bound, or
                // through a DELETE intent otherwise.
                case 19: // Delete the downloaded audio item
                    if (playlist != null) {
                        AudioItem clearItem =
                                playlist.getItem(position);
                        if (clearItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(clearItem.uri);
                            } else {
                                Intent forgetIntent =
                                        new Intent(
                                                "com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                forgetIntent.
                                        putExtra(
                                                EXTRA_FROM_URI,
                                                clearItem.uri);
                                startService(forgetIntent);
                            }
                        }
                    }
                    break;
                case 6: // Show track info
                    if (playlist != null) {
                        AudioItem infoItem =
                                playlist.getItem(position);
                        if (infoItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // trackInfoItem to choose and start the metadata task.
                            trackInfoItem = infoItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every listed group reports the selection as handled, even when its feature switch or
            // a null check made it do nothing.
            return true;
        }
    }

    /**
     * Sets up views and listeners, restores saved state, then picks how the playlist arrives: a
     * direct build from resource arrays, a load request to the manager, or waiting for a manager
     * already busy. Results from the manager come as broadcasts that onStart's receivers handle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1608033043_044e021a5d_activity_title);

        // The controls come from a ViewStub, so play, pause, stop and the seek bar only exist
        // after this inflation and are looked up afterwards.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID makes the inflated layout keep its own root id.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // The list view is assumed to be in the layout; a missing one would fail here.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True when the activity is recreated with the track-info dialog showing or an info
        // request pending; it then loads the saved playlist with a maximum age of 0.
        boolean trackInfoFromCache = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.
                            getBoolean("ShowingTrackInfo");
            trackInfoFromCache = showingTrackInfo;
            // Each key read here must match the one onSaveInstanceState writes, including this
            // spelling.
            lastBadHtml =
                    savedInstanceState.
                            getString(
                                    "LastBad7Html");
            trackInfoItem =
                    savedInstanceState.
                            getParcelable(
                                    "GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoFromCache = true;
            }

            trackInfoTitle =
                    savedInstanceState.
                            getString(
                                    "TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.
                            getString(
                                    "TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.
                            getString(
                                    "TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.
                            getString(
                                    "TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.
                            getString(
                                    "TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.
                            getString(
                                    "TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.
                            getInt("TrackInfoScrollY",
                                    0);

            statusText =
                    savedInstanceState.
                            getString(
                                    "StatusText");
            // Putting the saved title back also refills statusText so it is saved again on the
            // next pass.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActionPending =
                    savedInstanceState.
                            getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.
                            getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.
                            getBoolean("PlaylistIsExpandable");
        }

        // React to incoming intent
        intent = getIntent();
        // Launch extras are read only on a fresh start; a recreated activity has already used its
        // auto-play index.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.
                    getIntExtra(EXTRA_AUTO_PLAY_TRACK,
                            -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION,
                    false);
        }

        expandPending = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file and the
        // refresh item enabled, while a fixed one is built at once from the four arrays. When the
        // manager is busy, the flags are worked out again only on a fresh start, and the refresh
        // progress shows if it is expanding.
        if (!Shoutcastradio_1608033043_044e021a5d_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Shoutcastradio_1608033043_044e021a5d_track_types,
                            R.array.Shoutcastradio_1608033043_044e021a5d_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAge = trackInfoFromCache ? 0 : TimeUnit.HOURS.toMillis(24);
                loadPlaylist(maxAge);
            } else {
                // Built with the same name, source, shuffle mode, repeat OFF and owner class as
                // expandPlaylist uses, but with the tracks added here instead of by the manager.
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Shoutcastradio_1608033043_044e021a5d/radio_playlist_72";
                Playlist.PlaylistBuilder loadedBuilder =
                        playlistBuilder.
                                addTracks(
                                        this,
                                        R.array.Shoutcastradio_1608033043_044e021a5d_track_files,
                                        R.array.Shoutcastradio_1608033043_044e021a5d_track_titles,
                                        R.array.Shoutcastradio_1608033043_044e021a5d_track_descriptions,
                                        R.array.Shoutcastradio_1608033043_044e021a5d_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded =
                        playlistExpandable =
                                Playlist.isExpandable(
                                        this,
                                        R.array.Shoutcastradio_1608033043_044e021a5d_track_types,
                                        R.array.Shoutcastradio_1608033043_044e021a5d_track_files);
            }
            if (Shoutcastradio_1608033043_044e021a5d_PlaylistManager.isExpanding(this)) {
                enableRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into the layout's ad container; onDelayedAdLoad repeats this.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Shoutcastradio_1608033043_044e021a5d.this, adLayout);

        // Stores the display rotation when the window manager gives a display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs last so the views it tints already exist; -1 takes the color from the toolbar
        // theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Cancelling the progress dialog cancels the task, clears the request and removes the
            // dialog, so the next request builds a new dialog and a new task.
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Add cancel handler
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept for onPrepareDialog to fill and for
                // onSaveInstanceState to read the scroll position from.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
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
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is forced into the toolbar with an icon, or removed when sharing is off; the
     * refresh item is kept only when refreshNeeded, and a deferred progress request is replayed
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Add icon, set it to show in Toolbar
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                enableRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater and menu, with true as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Shoutcastradio_1608033043_044e021a5d.this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Stop any remaining work
        if (trackInfoTask != null) {
            // The task is cancelled here; unbinding and unregistering happen in onStop.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Clean up references
        audioService = null;

        // Dropping the service reference before the superclass runs means nothing later in this
        // instance reaches the service.
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent controlIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
                handled = true;
                break;
            // The shuffle cases leave handled false, so the selection also goes to the superclass;
            // the repeat cases count as handled only with a playlist.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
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
            case R.id.refresh: {
                // Saving the position first lets restoreScrollPosition return to it when the
                // expanded playlist is shown.
                saveListState(); // Remember the list position when refreshing
                expandPlaylist();
                handled = true;

                // Count refresh request
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1608033043_044e021a5d");
            }
            break;
            case R.id.share: {
                String shareText = "";
                // A service with a current track, even from another screen's playlist, gives the
                // now-playing text, skipped when empty or the no_track placeholder, followed by
                // the item's URI when it is shareable.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Get title for currently playing file
                    String listeningTo = audioService.getNowPlayingText();
                    if (listeningTo != null) {
                        if (listeningTo.length() > 0 &&
                                !listeningTo.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, listeningTo);
                        }
                    }

                    // Append the URL if the item has one to share
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += item1.uri;
                        }
                    }
                } else {
                    // Otherwise the activity's current item is described by buildNowPlayingText,
                    // and with both empty the station name is used: "listening_to" formatted with
                    // StationNames' name for stationId.
                    if (playlist != null) {
                        int position = playlist.getCurrentIndex();
                        if (position != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            shareText = buildNowPlayingText(audioItem);
                        }
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);

                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * With a title, non-empty artist, album and year go in brackets, comma-separated: title "T",
     * artist "A", no album, year "Y" gives "T (A, Y)", and album "B" plus year "Y" alone gives "T
     * (B, Y)". A shareable URI follows after a space. Without a title only a non-empty URI is
     * used. The text is wrapped in the listening_to string, or "" when nothing was found.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Try to create string with relevant details about currently playing track
        String listeningTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    // Append URL
                    title += audioItem.uri;
                }
                listeningTo = title;
            } else {
                // With no title, only the uri is used. With neither, the result is empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    // No title, so use the URL only
                    listeningTo = audioItem.uri;
                }
            }
        }
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * For the info dialog, each of the artist, album, year, stream-status and description rows,
     * with heading, divider and text, shows only when its text is non-empty. For the progress
     * dialog, it starts the task that fetches the requested item's info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless showingTrackInfo is set and the dialog view was
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.
                                setText(
                                        trackInfoTitle != null &&
                                                trackInfoTitle.length() >
                                                        0 ?
                                                trackInfoTitle :
                                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading =
                            trackInfoView.findViewById(
                                    R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(
                                    R.id.artist_line);
                    TextView artistView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(
                                    R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(
                                    R.id.album_line);
                    TextView albumView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(
                                    R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(
                                    R.id.year_line);
                    TextView yearView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(
                                    R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(
                                    R.id.description_line);
                    TextView descriptionView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description has its full height.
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
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Live streams fetch their status page unless that URI failed before, in which
                // case empty info shows at once; assets are read through a file descriptor and
                // other tracks by URI.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String html = item.uri;
                        if (isNewHtml(html)) {
                            trackInfoItem = item;
                            // Shoutcastradio_1608033043_044e021a5d_DownloadListener keeps a failed status page in
                            // lastBadHtml and shows the info (empty after a failure).
                            StreamInfoTask.DownloadListener listener =
                                    new Shoutcastradio_1608033043_044e021a5d_DownloadListener(this, item);
                            StreamInfoTask task =
                                    new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(html);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Asynctask to populate metadata tags
                        trackInfoItem = item;
                        // Asset tracks are read through a file descriptor and other tracks by uri.
                        // Both report back through Shoutcastradio_1608033043_044e021a5d_TrackInfoCallback.
                        TrackInfoCallback callback = new Shoutcastradio_1608033043_044e021a5d_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            // Read file from assets
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                String dir =
                                        playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                // A non-empty folder is put before the file name: folder "audio"
                                // and URI "a.mp3" open "audio/a.mp3"; an empty folder opens the
                                // name from the assets root.
                                if (dir != null && !"".equals(dir)) {
                                    filename = dir + "/" + filename;
                                }
                                AssetFileDescriptor afd =
                                        getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException e) {
                                // When the asset can't be opened, the request is cleared and the
                                // progress dialog removal is posted so it runs after showDialog
                                // has finished.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Read file from URI
                            RemoteTrackInfoTask task =
                                    new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item, so dismiss the progress dialog
                    if (handler != null) {
                        // Without an item, the dialog removal is posted so it runs after
                        // showDialog has finished.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to the ringtone, notification and alarm types, and pendingRingtoneType
     * supplies the track position; a cancelled request gives empty arrays and sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: EXPANDED expands again, SAVED reloads
        // the file with a 24-hour maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Shoutcastradio_1608033043_044e021a5d_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.HOURS.toMillis(24));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause sets the flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate; the dialog's scroll position is read from
     * the live view at save time.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Pending asynctask(s)
        if (trackInfoItem != null) {
            savedInstanceState.
                    putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.
                putBoolean("StartProgressWhenActionReady", progressActionPending);

        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read podcast settings
        playerType = PodcastPreferences.getPlayerType(this);

        // onStop released the seek bar, so it is found again before the UI refresh at the end.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // Start playback service
        if (!serviceBound) {
            // Binding uses a START intent with player type 3; bindRequested prevents a second bind
            // request while the first is still pending.
            if (!bindRequested) {
                bindRequested = true;
                Intent controlIntent =
                        new Intent(
                                "com.mivorio.dev513556.app519050.audio.action.START",
                                null,
                                this,
                                AudioService.class);
                controlIntent.
                        putExtra(EXTRA_PLAYER_TYPE,
                                3);
                bindService(controlIntent, playbackConnection,
                        BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            // bindService returns true once the bind is accepted, so the flag is set before
            // cacheConnection fires.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from background mediaplayer Service
        if (audioServiceReceiver == null) {
            // Each filter lists every action its receiver handles; an action missing here never
            // reaches that receiver.
            IntentFilter broadcastFilter =
                    new IntentFilter(BROADCAST_STATE_CHANGED);
            broadcastFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);

            broadcastFilter.addAction(BROADCAST_POSITION_CHANGED);
            broadcastFilter.addAction(BROADCAST_TRACK_CHANGED);
            broadcastFilter.addAction(BROADCAST_ERROR);

            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        broadcastFilter);
            }
        }
        // Listen for broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    BROADCAST_RINGTONE_SET);
            setRingtoneFilter.addAction(BROADCAST_RINGTONE_ERROR);
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneFilter);
            }
        }
        // Listen for broadcasts from background playlist Service
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistManagerFilter.
                    addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistManagerFilter.
                    addAction(BROADCAST_PLAYLIST_SAVED);
            playlistManagerFilter.
                    addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistManagerFilter.
                    addAction(BROADCAST_PLAYLIST_ERROR);
            playlistManagerFilter.
                    addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }

        // Runs after binding is requested, so on a first start the service is usually still null
        // here and onServiceConnected repeats the refresh.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            // An expandable playlist is saved on each stop unless the manager is already saving or
            // expanding.
            if (!Shoutcastradio_1608033043_044e021a5d_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only bindRequested is set cancels a connection that has not arrived yet;
        // both flags are then cleared so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Stop listening for broadcasts from background Service
        if (audioServiceReceiver != null) {
            // Receivers are unregistered on stop, so broadcasts sent while the activity is in the
            // background are not delivered to it.
            localBroadcastManager.
                    unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.
                    unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.
                    unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the progress ticks and the blinker and leaves the time visible, so nothing keeps
        // changing hidden views.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Let go of views
        trackTitleView = null;
        // Released views are looked up again on the next use.
        seekBar = null;

        disableRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 leaves the controls background unchanged; the theme color goes on to
        // applyThemeColors, where -1 means use the toolbar theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1608033043_044e021a5d_activity_title);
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
        return
                getResources().
                        getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks the cache entries of the owner's playlist against files on disk and, with a playback
     * service, against what is playing, and returns whether anything changed so onPostExecute
     * redraws the list. It reads the owner's fields from the background thread.
     */
    final class CacheRefreshTask
            extends AsyncTask<Void, Void, Boolean> {
        Shoutcastradio_1608033043_044e021a5d owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if (ownerPlaylist != null &&
                    owner.audioCacheService !=
                            null) {
                // Without Wi-Fi, enableOfflineMode is false and exists stays false below, so every
                // cached entry is marked not cached and every DOWNLOADED entry goes back to NONE.
                boolean enableOfflineMode = NetworkState.isWifi();
                boolean enableAutodownload = NetworkState.isConnected();

                if (owner.audioService !=
                        null) {
                    boolean isPlaying =
                            owner.playlist.isSamePlaylist(
                                    owner.audioService.
                                            getPlaylist());
                    // AudioItem.empty() is used when the service plays another playlist.
                    AudioItem currentItem = isPlaying ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = owner.playlist.size();
                    // The loop stops early when the task is cancelled, keeping any changes made so
                    // far.
                    for (int i = 0;
                         i < count && !isCancelled();
                         i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            boolean isCached =
                                    owner.audioCacheService.contains(
                                            url);
                            if (isCached) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.
                                                getCacheItem(url);
                                // An entry marked cached stays so only while its file exists under
                                // the cache path.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (enableOfflineMode) {
                                        if (owner.audioCacheService != null) {
                                            String entryFileName = cacheItem.fileName;
                                            if (entryFileName != null && entryFileName.length() > 0) {
                                                entryFileName = owner.audioCacheService.getCachePath(entryFileName);
                                                File file = new File(entryFileName);
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        owner.audioCacheService.
                                                setCached(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry not yet marked cached becomes cached when
                                    // its file exists and NONE otherwise; both count as a change.
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (enableOfflineMode) {
                                            if (owner.audioCacheService != null) {
                                                String entryFileName = cacheItem.fileName;
                                                if (entryFileName != null &&
                                                        entryFileName.length() > 0) {
                                                    entryFileName = owner.audioCacheService.
                                                            getCachePath(entryFileName);
                                                    File file = new File(entryFileName);
                                                    if (file.exists()) {
                                                        exists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (exists) {
                                            owner.audioCacheService.setCached(url, true);
                                        } else {
                                            owner.audioCacheService.
                                                    setState(url,
                                                            CacheItem.
                                                                    CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state =
                                        cacheItem.state;
                                // With a network connection, QUEUED entries for downloadable,
                                // non-live items are queued for download again.
                                if (
                                        enableAutodownload &&
                                                state ==
                                                        CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.
                                                    queueDownload(item.uri);
                                        }
                                    }
                                } else if (state ==
                                        CacheItem.CacheState.PLAYING ||
                                        state ==
                                                CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING entries for anything other than the
                                    // current item of this playlist are set to STOPPED.
                                    if (!isPlaying || !isCurrent) {
                                        owner.audioCacheService.
                                                setState(url,
                                                        CacheItem.
                                                                CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isPlaying) {
                                if (isCurrent) {
                                    // The current item's entry takes the service's state:
                                    // STREAMING or PLAYING while playing, depending on
                                    // isStreaming, or PAUSED.
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.
                                                    setState(url,
                                                            CacheItem.
                                                                    CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            owner.audioCacheService.
                                                    setState(url,
                                                            CacheItem.
                                                                    CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run; playing states are
                    // left as they are.
                    int count = owner.playlist.size();
                    for (int i = 0;
                         i < count && !isCancelled();
                         i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCached =
                                    owner.audioCacheService.contains(
                                            url);
                            if (isCached) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.
                                                getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (enableOfflineMode) {
                                        if (owner.audioCacheService != null) {
                                            String entryFileName = cacheItem.fileName;
                                            if (entryFileName != null && entryFileName.length() > 0) {
                                                entryFileName = owner.audioCacheService.getCachePath(entryFileName);
                                                File file = new File(entryFileName);
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        owner.audioCacheService.
                                                setCached(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (enableOfflineMode) {
                                            if (owner.audioCacheService != null) {
                                                String entryFileName = cacheItem.fileName;
                                                if (entryFileName != null &&
                                                        entryFileName.length() > 0) {
                                                    entryFileName = owner.audioCacheService.
                                                            getCachePath(entryFileName);
                                                    File file = new File(entryFileName);
                                                    if (file.exists()) {
                                                        exists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (exists) {
                                            owner.audioCacheService.setCached(url, true);
                                        } else {
                                            owner.audioCacheService.
                                                    setState(url,
                                                            CacheItem.
                                                                    CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled and some entry changed.
            if (!isCancelled() && result &&
                    owner.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
