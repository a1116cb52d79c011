/*
 * Shows one station's track list in a RecyclerView and drives playback, caching, sharing and
 * sound-setting for it through bound services. onCreate either builds the list straight from
 * resource arrays or asks Radio251785_PlaylistManager to load or expand it. The manager answers by
 * local broadcast and passes the list through its static current-playlist slot. onStart binds
 * AudioService and AudioCacheService and registers the receivers, and onStop undoes all of it, so
 * the shared audioService, cacheService and playlist fields may be null between those calls.
 * Commands go to AudioService as intents, and its state broadcasts drive the title, time, seek bar
 * and play or pause buttons.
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

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on rows come back into this activity.
 */
public class Radio251785 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     * STATE_GETTING_TRACK_INFO holds the AudioItem whose info was being fetched, not a flag; its
     * presence is what marks a fetch that was still running.
     */
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_SHOW_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop;
     * both outcomes are accepted without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED install the manager's current
     * playlist, reapply the saved repeat and shuffle modes, merge it into the audio service and
     * redraw. NOT_LOADED falls back to expanding the list from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided before playlist is replaced: it is true when the service has no list or
            // holds the one this screen showed, so the new list may take that list's place in the
            // service. With no bound service it stays false.
            boolean musicIsPlayingOrPaused = false;

            if ("com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                musicIsPlayingOrPaused = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The loaded list does not carry the repeat mode; the value last stored by
                // setRepeatMode is applied, or OFF when nothing is stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                // The manager publishes its result through this static slot; a null result leaves
                // the current list untouched.
                Playlist newPlaylist = Radio251785_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshList();

                    // Writes the freshly loaded list back through the manager's SAVE action. The
                    // EXPANDED branch skips this because expandPlaylist already asks the manager
                    // to save after expanding.
                    savePlaylist();

                    if (musicIsPlayingOrPaused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // Start blinking if we're paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays;
                // the manager answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // New playlist should be available, so load it
                musicIsPlayingOrPaused = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist newPlaylist = Radio251785_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();

                    if (musicIsPlayingOrPaused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a list arrived, so every EXPANDED reply stops the refresh
                // spinner that expandPlaylist started.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant. Only ERROR_EXPANDING needs handling
                // here, to stop the spinner left running by a failed expand. An error without a
                // status is ignored.
                String statusValue = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Follows AudioService broadcasts for state changes, position ticks, now-playing text and
     * errors, and updates the title, time, seek bar and buttons from them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another screen's list, or broadcasts that arrive with no bound
            // service, would overwrite this screen's controls, so they are dropped.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                // The player type extra is read, but its value is not kept.
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // A track is being prepared: the title shows the service's now-playing text,
                    // the pause button replaces play, blinking stops and the position resets to
                    // 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        // Show playing (stop blinking)
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        // Stop blinking
                        stopBlinking();

                        // Clears the title on stop, except when it already reads the no_track
                        // text, which stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        // Show playing (stop blinking)
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the list;
                // recyclerView is set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra goes to the seek bar and, formatted by TimeFormatter, to the
                // time text. Without a seek bar only the text is updated. A missing extra reads as
                // 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string. While the service is stopped,
                // any other text is replaced by an empty title unless the title already reads
                // no_track. For example, a title broadcast that arrives after Stop leaves the line
                // blank instead of naming the finished track.
                String newText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }

                setTrackTitle(newText);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line; a broadcast without a message
                // changes nothing.
                String errorText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }

            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Passed to StationNames.getName for the share-text fallback when no track text can be built.
     */
    int stationId = -1;
    private Playlist playlist;
    private TrackInfoHolder cacheListener;
    /**
     * Background reconciliation of cache entries, started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Kept reference to the seek bar. It is looked up in onStart and resetSeekBar and cleared in
     * onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;


    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set from the bindService result in onStart and again on connection. It prevents a second
     * bind and tells onStop whether to unbind.
     */
    private boolean cacheServiceBound;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarIconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track of a sound-setting
     * request that is waiting for a permission or the write-settings screen; -1 means nothing is
     * waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved across recreation and reset to 0 each
     * time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog, set by fillTrackInfo or the track info callbacks and
     * saved in onSaveInstanceState; an empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from choosing Track info until the result
     * arrives or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Compared with a stream URI by isNewBadHtml; when they are equal, stream info is not queried
     * and empty info is shown. Being volatile, a write from any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist manager must build the track list instead of it being built straight
     * from resources; it enables the refresh action and saving on stop.
     */
    private boolean playlistExpandable;

    private static boolean sFirstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent can be reached.
     */
    private static MivorioActivity.ParentChecker library = new MivorioActivity.ParentChecker();

    /**
     * Asks refreshList or the service connection to start track 0. It is set false in onCreate and
     * cleared once honoured.
     */
    private boolean playFirstPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Read from PodcastPreferences in onStart, while the commands sent to AudioService use player
     * type 3 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * starts the spinner then. It is saved across recreation.
     */
    private boolean progressActionPending;
    /**
     * Whether the refresh menu action is shown; it is true for manager-built lists.
     */
    private boolean refreshNeeded;

    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing, so it survives
     * recreation and drives the no_track checks.
     */
    private String statusText;

    /**
     * serviceBinding covers the gap between bindService and onServiceConnected so that onStart
     * does not bind twice; serviceBound is set on connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the context menu and their
     * handlers.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track to start once both the list and the service are ready, taken from the launch intent's
     * AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayIndex = -1;

    /**
     * Marks that the activity is being kept for recreation; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    ///////////////////////////////////////////////////////////
    // Private Helpers
    private String buildNowPlayingText(AudioItem nowPlaying) {
        // Builds share text. For example, title "Song", album "LP", artist "Band" and year "1999"
        // give "Song (LP, Band, 1999)"; artist and year only give "Song (Band, 1999)"; a title
        // alone gives "Song". A shareable URI follows after a space. Without a title, only the URI
        // is used. A non-empty result is wrapped in the listening_to string; otherwise it is empty.
        String nowPlayingText = "";

        if (nowPlaying != null) {
            String title = nowPlaying.title;
            if (title != null && title.length() > 0) {
                String album = nowPlaying.album;
                String artist = nowPlaying.artist;
                String year = nowPlaying.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist)
                            nowPlayingText += ", " + artist;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    } else {
                        if (hasArtist) {
                            nowPlayingText += artist;
                            if (hasYear)
                                nowPlayingText += ", " + year;
                        } else {
                            if (hasYear)
                                nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                String uri = nowPlaying.uri;
                // The URI is added only when hasShareableUri accepts it, after a space if a title
                // part exists.
                if (nowPlaying.hasShareableUri()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += uri;
                }
            } else {
                // Without a title, fall back to the URI
                String uri = nowPlaying.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = nowPlaying.uri;
                }
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Before Android 6.0 there is no runtime grant for system settings, so writing is assumed to
     * be allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }


    /**
     * Records the request so the dialog or the permission callback can finish it, then checks
     * WRITE_EXTERNAL_STORAGE. Without that permission it either explains first, when the platform
     * says a rationale is due, or asks at once. With the permission, request code 1, 2 or 3
     * becomes the ringtone, notification or alarm type and the pending request is cleared.
     */
    private void setAsSoundWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The storage permission request reuses request code 1, 2 or 3, so
        // onRequestPermissionsResult can tell which sound type was wanted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener. Only OK goes on to the
                                // permission request; every other outcome drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    // The pending request code doubles as the permission request
                                    // code, which carries the sound type into the permission
                                    // callback.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Permission will be asked in the Activity callback
                                        ActivityCompat.requestPermissions(Radio251785.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Permission will be asked in the Activity callback
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission already granted
        switch (requestCode) {
            // The permission is already granted: 1 is ringtone, 2 is notification and 3 is alarm,
            // and any other code does nothing.
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Finishes a request made with code 1, 2 or 3, using the stored pendingTrackIndex. An empty
     * grantResults array, as when the request is interrupted, counts as denied. Other codes go to
     * the base class, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;

        switch (requestCode) {
            case 1:
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Shown when the app may not change system settings. OK opens the system write-settings screen
     * with request code 50. onActivityResult then checks the grant again and, if it is given,
     * continues with setAsSoundWithPermission. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, so callers switch on the button argument; dismissing with
     * back reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }


    ///////////////////////////////////////////////////////////
    // Base Class Overrides
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251785_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Long-press menu actions. The menu item's id carries the track index and its group id carries
     * the action, as added by onCreateContextMenu. Handled groups return true even when a gate
     * flag or a missing list stops the action. Unknown groups and index -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            int category = menuItem.getGroupId();
            switch (category) {
                // Track info remembers the item and shows progress dialog 3, whose onPrepareDialog
                // starts the fetch.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        // The write-settings grant is needed first, and only then is the storage
                        // permission checked; request code 1 follows the item through both steps.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4: // Share
                    // Shares the item's title line as plain text through ACTION_SEND. When that
                    // line comes out empty, the station name is shared instead.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // Build an intent for sharing
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Both play-now groups start the track through playTrack and log a Play event.
                case 14:
                case 15: // Play now
                    playTrack(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio251785");
                    break;
                // Acts only when the service holds this list and the chosen row is its current
                // track, so a pause request for another row is ignored. Autoplay is switched off
                // before the service's own pause action is sent.
                case 16: // Pause
                    if (audioService != null) {
                        boolean samePlaylist = playlist != null
                                && (playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);
                        if (samePlaylist && sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Same checks as pause; the service's stop action is sent instead.
                case 17: // Stop
                    if (audioService != null) {
                        boolean samePlaylist = playlist != null
                                && (playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);
                        if (samePlaylist && sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stops playback when the row is the playing track. In both cases it resets the
                // cache service's stored progress for the track's URI to 0. Nothing changes
                // without a bound service or a list, and the list is redrawn only when progress
                // was reset.
                case 18: // Remove
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);
                        boolean refreshAdapter = false;
                        if (samePlaylist && sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            refreshAdapter = true;

                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            refreshAdapter = true;
                        }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Live streams and items that cannot be downloaded are skipped. With the cache
                // service bound the URI is queued directly; otherwise the service is started with
                // a DOWNLOAD intent and autoplay off.
                case 12: // Download or cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                Intent intent;
                                if (cacheService == null) {
                                    intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Needs a bound cache service; when the service is unbound, the request is
                // dropped.
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // As with download, an unbound cache service is started with a DELETE intent and a
                // bound one is called directly.
                case 19: // Delete offline file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Builds an AudioService PLAY intent for this row, wraps it in a PendingIntent and
                // hands it to the cache download with autoplay on, so the cache side can start
                // playback itself. The intent names the list by id and manager prefix. It also
                // carries a load intent so the audio service can load the saved list first.
                case 11: // Play now and download or cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // PendingIntents that match in action, component and request code
                                // are handed back with their first extras, so each wrap draws its
                                // code from RequestCodes.next instead of using a fixed one.
                                final int requestCode = RequestCodes.next();
                                String title = audioItem.title;
                                Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                                if (playlist != null)
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio251785_PlaylistManager.getPrefix());

                                if (title != null && !title.isEmpty())
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);

                                // Lets the service load the playlist if it isn't loaded yet
                                Intent loadIntent = Radio251785_PlaylistManager.createLoadIntent(this, "Radio251785_playlist.json");
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));
                                // A null pending intent ends with an error toast, and no download
                                // is started.
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    if (cacheService == null) {
                                        intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    } else {
                                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio251785");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;


                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
         return super.onContextItemSelected(menuItem);

    }

    /**
     * Sets up the controls and the list, restores saved state and then gets a list. The list is
     * built from resources when no manager is needed, or requested from
     * Radio251785_PlaylistManager. Services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio251785_activity_title);


        // The controls come from a ViewStub filled with radio_controls; the stub is hidden if
        // inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up once and kept; updatePlayPauseButtons swaps play and pause by
        // visibility.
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
        // The seek bar gets its listener here, but the seekBar field itself is set in onStart.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null)
            seekBarView.setOnSeekBarChangeListener(seekListener);

        // Set up views & adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The receivers and click handlers assume the list view exists. refreshList attaches the
        // adapter once a list exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        // Restores dialog and status state after recreation. A saved trackInfoItem marks an info
        // fetch that was still running, and the restored status text is shown right away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            progressActionPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(STATE_SHOW_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // The autoplay extra is honoured only on a fresh launch, so recreation after rotation does
        // not restart the track.
        Intent launchIntent = getIntent();
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is idle, this either asks it to load the saved list or builds the list
        // at once from the resource arrays of files, titles, descriptions and types.
        if (!Radio251785_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio251785_track_types, R.array.Radio251785_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // With a track info dialog showing or being fetched, max age 0 is passed;
                // otherwise 86400000 ms is passed, which is 24 × 60 × 60 × 1000, one day.
                long maxAgeMilliseconds = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Uses the same name that expandPlaylist gives its list.
                Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
                plb.name = "Radio251785/radio_playlist_100";
                Playlist.PlaylistBuilder trackBuilder = plb.addTracks(this,
                        R.array.Radio251785_track_files,
                        R.array.Radio251785_track_titles,
                        R.array.Radio251785_track_descriptions,
                        R.array.Radio251785_track_types);
                // Repeat is forced to OFF here, while shuffle follows the saved preference.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlayMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // A load or expand is already running in the manager, for example after rotation, and
            // its reply arrives through the receiver registered in onStart. On a fresh launch the
            // expandable flag is recomputed, and a running expand restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio251785_track_types, R.array.Radio251785_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio251785_PlaylistManager.isExpanding(this))
                startRefreshAnimation();

        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get the ad layout (if it's there)
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 asks applyToolbarColor to take the title colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the toast on screen instead of
     * queueing another; empty or null messages show nothing.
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

    @Override
    protected boolean isParentReachable() {
        return library.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do
    }

    ///////////////////////////////////////////////////////////
    // Playlist Adapter Callbacks
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Adds the entries that onContextItemSelected reads back. The group id is the action (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the item id is the row index. An
        // invalid index gets no menu, and an item without data gets the generic title and no info
        // entry.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item == null) {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                } else {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                // The ringtone entry also needs telephony; hasPhoneService is false only for a
                // device that reports no phone type.
                if (ringtoneAllowed && hasPhoneService())
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                if (notificationAllowed)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

                if (alarmAllowed)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

                if (shareAllowed)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index from the adapter means no row, so nothing plays.
        if (index < 0)
            return;
        playTrack(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio251785");
    }

    /**
     * Returns "radio_event", that is "Radio" lowercased plus "_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    ///////////////////////////////////////////////////////////
    // Base Class Overrides
    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad when the base class signals a delayed load; the ad layout may be
        // absent.
        super.onDelayedAdLoad();
        // Get the ad layout (if it's there)
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Besides the saved texts, stores the item of a running info fetch so onCreate can mark that
     * fetch again. The live scroll offset is read only while the info dialog is showing; otherwise
     * no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the item we're getting track information for so it can be fetched again
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, progressActionPending);
        outState.putBoolean(STATE_SHOW_REFRESH, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground, and clears the retain
     * flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Handles a return to a stopped screen with a manager-built list. It refreshes the ad and then
     * acts on the manager's status: EXPANDED expands again and SAVED reloads the saved file with a
     * one-day max age. Other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio251785_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMS = 86400000L;
                loadPlaylist(maxAgeMS);
            }
        }


    }


    /**
     * Binds both services and registers the three receivers, skipping each step that is already
     * done; onStop reverses them all.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // arrives cannot bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound; the flag then stays
            // false and onStop does not unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        // The receiver fields double as registration flags, with null meaning unregistered.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);

        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }


        // Update the now playing text
        updateNowPlaying();
    }

    /**
     * Undoes onStart. It saves a manager-built list unless a save is already running, cancels the
     * cache sync, unbinds both services, unregisters the receivers and stops the blink and
     * progress timers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio251785_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // Unbinds even while the bind is still pending, because bindService registers the
        // connection as soon as it is called.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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

        stopBlinking();
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // Dropping trackTitleView makes the next updateNowPlaying rewrite the title, and onStart
        // looks up the seek bar again.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch so that its callbacks find no item, and drops the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Managed dialogs: 2 shows track info and 3 is the progress dialog shown while info is
     * fetched. Each time one of them is shown, onPrepareDialog fills dialog 2 or starts the fetch
     * for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the info dialog clears showingTrackInfo, so the dialog
                                // is not filled again and its scroll offset is no longer saved.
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
            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so it is
                // built afresh next time; if no task is running, the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
            case 2: // Track info
                // Fills the info views only while showingTrackInfo is set. The title is always
                // shown, using the track_has_no_title text when it is empty. Artist, album, year,
                // shoutcast status and description each show heading, divider and text only when
                // non-empty, and hide all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                            textView.setText(getString(R.string.track_has_no_title));
                        else
                            textView.setText(trackInfoTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted because the new text has not been laid out yet;
                            // ScrollView clamps scrollTo to the current content height, so
                            // scrolling right away could land short.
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch for trackInfoItem. Live streams query stream info only when the URI
            // differs from lastBadHtml; otherwise empty info is shown at once. Files packed as
            // assets read their tags through AssetInfoTask, and other files through
            // RemoteTrackInfoTask. Results come back through the listener objects created here.
            case 3: { // Getting track info
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    String trackUri = audioItem.uri;
                    if (audioItem.type.isLiveStream()) {
                        // For example, with lastBadHtml null any non-null stream URI counts as new
                        // and is queried, while a URI equal to lastBadHtml is not.
                        if (isNewBadHtml(trackUri)) {
                            trackInfoItem = audioItem;
                            // A failed query keeps the response in lastBadHtml (Radio251785DownloadListener).
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio251785DownloadListener(this, audioItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackUri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoCallback infoListener = new Radio251785TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = audioItem.uri;
                                // Assets are opened under the list's folder, or under the default
                                // audio folder when there is no list. For example, folder music
                                // and file a.mp3 open music/a.mp3, while an empty folder opens the
                                // name as it is.
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(audioItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask fileInfoTask = new RemoteTrackInfoTask(infoListener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{trackUri});
                        }
                    }
                } else {
                    // Post code to dismiss the dialog on the UI thread
                    if (handler != null) {
                        // With no item to fetch for, the progress dialog is removed; posting keeps
                        // the removal out of its own prepare callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the control bar and the shuffle and repeat indicators; commands go to the service as
     * intents built from the service's own action names.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and starts its current index, or index 0
                // when there is no list; with no bound service nothing happens.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio251785");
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
                // When the service is playing this list, the service moves between tracks itself.
                // Otherwise only the list's own cursor moves and the rows are redrawn, so the next
                // Play starts there.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on.
                Playlist.ShuffleMode currentMode = getPlayMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no list.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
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

    ///////////////////////////////////////////////////////////
    // Misc Methods
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Called with stream info results. The task and item are cleared first so that a later
        // save does not restart a finished fetch. The dialog swap then runs on the UI thread: the
        // progress dialog is removed, the texts are filled, the scroll is reset and the info
        // dialog is shown.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // The steps of showing a file's tags, called by Radio251785TrackInfoCallback and Radio251785ShowTrackInfoTask.
    void hideTrackInfoProgress() {
        // Clears the running task, so a later cancel or destroy has nothing to stop.
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfoState() {
        trackInfoItem = null;
    }

    /**
     * Turns stream info into dialog texts. With real info the title gains the current song after a
     * blank line, so a station Jazz playing song Tune gives Jazz, a blank line, then Tune. The
     * status block lists online state, listeners, peak, maximum and bitrate. Without info only the
     * item title is used and the status is empty. Artist, album and year are always emptied, which
     * hides their sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String statusStr;
        // StreamInfo.empty() is compared by reference, so only that instance counts as no info.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            // A nonzero status reads as online. Each of state, current and unique listeners,
            // peak, maximum and bitrate gets its own line.
            statusStr = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            statusStr = "";
        }
        trackInfoShoutcast = statusStr;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Sets shuffle on both this list and the service's list, which may be different objects. It
     * then stores the mode under PLAYLIST_MODE, which getPlayMode reads first. commit writes
     * synchronously, so the value is stored before the toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist mergedPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (mergedPlaylist != null) {
            mergedPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies repeat through the service, on this list and under REPEAT_MODE, which the playlist
     * receiver reapplies to lists it loads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * True for a non-null name that differs from lastBadHtml; a null name gives false.
     */
    private boolean isNewBadHtml(String name) {
        boolean newBadHtml = false;
        if (name != null) {
            if (!name.equals(lastBadHtml))
                newBadHtml = true;
        }
        return newBadHtml;
    }

    /**
     * True only for a bound cache service and a non-empty file name whose path from getCachePath
     * exists on disk.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Runs off the UI thread after the cache service connects. It reconciles the cache entries for
     * every row with the files on disk and with what the audio service is playing. owner must be
     * set before execute, which cacheConnection does. Returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        // The activity that created this task
        Radio251785 owner;

        @Override
        protected Boolean doInBackground(Object... args) {
            // Sync up whatever items are in the playlist
            boolean changed = false;
            Playlist currentPlaylist = owner.playlist;
            AudioCacheService cacheService = owner.cacheService;
            if (currentPlaylist != null && cacheService != null) {
                boolean downloadAllowed = NetworkState.isConnected();
                AudioService service = owner.audioService;
                if (service != null) {
                    boolean playlistIsAudioServicePlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    // Outside the service's list the empty item is only compared against; both
                    // later uses of itemIsAudioServiceItem also check
                    // playlistIsAudioServicePlaylist.
                    AudioItem audioServiceItem = playlistIsAudioServicePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean itemIsAudioServiceItem = item.matches(audioServiceItem);
                        // For a URI the cache knows, a cached flag whose file is gone is cleared.
                        // A DOWNLOADED entry without the flag gets the flag if the file exists, or
                        // is reset to NONE if not.
                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // An entry flagged as available loses the flag when its file is gone.
                            if (cacheItem.cached) {
                                if (!owner.cachedFileExists(cacheService, cacheItem.fileName)) {
                                    // The file wasn't there
                                    cacheService.setCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure the flags match what's in the cache
                                if (owner.cachedFileExists(cacheService, cacheItem.fileName))
                                    cacheService.setCached(uri, true);
                                else
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // While the network is up, QUEUED entries are queued again. PLAYING or
                            // STREAMING entries for rows the service is not playing are set to
                            // STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    cacheService.queueDownload(item.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING)
                                && (!playlistIsAudioServicePlaylist || !itemIsAudioServiceItem)) {
                                cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current row takes its state from the service: STREAMING or
                        // PLAYING while playing and PAUSED when paused. In any other state the
                        // entry is left as it is.
                        if (playlistIsAudioServicePlaylist && itemIsAudioServiceItem) {
                            CacheItem.CacheState cacheState;
                            if (service.isPlaying()) {
                                if (service.isStreaming())
                                    cacheState = CacheItem.CacheState.STREAMING;
                                else
                                    cacheState = CacheItem.CacheState.PLAYING;
                            } else if (service.isPaused())
                                cacheState = CacheItem.CacheState.PAUSED;
                            else
                                continue;
                            cacheService.setState(uri, cacheState);
                            changed = true;
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (owner.cachedFileExists(cacheService, cacheItem.fileName))
                                    continue;
                                // The file wasn't there
                                cacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (owner.cachedFileExists(cacheService, cacheItem.fileName))
                                    cacheService.setCached(uri, true);
                                else
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Redraws only if the task was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Asks the manager to load the saved JSON list, passing maxAgeMS as its maximum age; the reply
     * arrives at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.action.LOAD", null, this, Radio251785_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251785_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

        startService(intent);
    }


    /**
     * Private preferences that hold PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Uses the saved preference first, then this list's mode, then the service's, then SEQUENTIAL.
     * For example, with nothing stored and no list yet, a bound service's shuffle mode is used. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
     * Moves the list to index. When the adapter has that row and the service is bound, it also
     * hands the list to the service and sends PLAY for that index. trackTitleView is cleared so
     * that updateNowPlaying writes the new title. Without a service only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the connection is not up yet, binding with the play intent lets
            // onServiceConnected refresh the screen.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                // The connection callback updates the UI
            } else {
                updateNowPlaying();
            }
        }
    }

/**
 * True only with a bound service that holds the same list as this screen; most UI updates depend
 * on it.
 */
private boolean isPlayingThisPlaylist() {
    return audioService != null
            && playlist != null
            && (playlist.isSamePlaylist(audioService.getPlaylist()));
}

    /**
     * 50 is the request code used when the write-settings screen is opened.
     */
    private boolean hasWriteSettingsResult(int requestCode) {
        return requestCode == 50;
    }


    ///////////////////////////////////////////////////////////
    // UI Stuff
@Override
public boolean onOptionsItemSelected(MenuItem item) {

    // Shuffle items leave handled false, so the base class also sees them; repeat items count as
    // handled only when a list exists.
    int id = item.getItemId();
    boolean handled = false;

    switch (id) {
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
        case R.id.share: {
            // The share text comes from the service's now-playing text and shareable URI when the
            // service has a track, else from this list's current row, else from the station name.
            // For example, text Song and URI u give the listening_to line, a space, then u.
            String nowPlaying = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track)))
                    nowPlaying = getString(R.string.listening_to, nowPlayingText);
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if (nowPlayingItem != null && nowPlayingItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += nowPlayingItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            }
            handled=true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled=true;
            break;

        // Always reports that there is no current track.
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Saves the scroll position before rebuilding the list, so refreshList can scroll back to
        // it.
        case R.id.refresh: {
            saveListPosition();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio251785");
            handled = true;
            break;
        }
        default:
            break;
    }
    return handled || super.onOptionsItemSelected(item);
}

    /**
     * Asks the manager to rebuild the list from the four resource arrays and to save it
     * afterwards. Before the request, a list built from only the fixed name, the saved shuffle
     * mode, repeat OFF and the owner class goes into the manager's slot. The spinner runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING reply.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio251785_PlaylistManager.class);
        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
        plb.name = "Radio251785/radio_playlist_100";
        plb.source = Playlist.PlaylistSource.AUTOMATIC;
        plb.shuffleMode = getPlayMode();
        plb.repeatMode = Playlist.RepeatMode.OFF;
        plb.ownerClassName = getClass().getName();

        Radio251785_PlaylistManager.setCurrentPlaylist(plb.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251785_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251785_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251785_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251785_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251785_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Share is either kept as a toolbar action with its icon or removed, and refresh exists only
     * when refreshNeeded is set. The refresh item is remembered so the spinner can expand its
     * action view, and a spin requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    /**
     * The list is placed in the manager's current-playlist slot before SAVE starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251785.PlaylistManager.action.SAVE", null, this, Radio251785_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251785_playlist.json");
        Radio251785_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

/**
 * Scrolls to the row saved by saveListPosition, or to the top when nothing is saved.
 */
private void restoreListPosition() {
    SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
        int position = sharedPrefs.getInt("listIndex", 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(position);
        }
}
    /**
     * Stores the first fully visible row in this activity's own preferences, or 0 when no row is
     * fully visible. The list's playback state name and current index are stored alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
 * Where the user lets go of the seek bar, the same share of the track is played from.
 */
private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
    // Seeking is offered only while the service plays this list; null is returned otherwise.
    @Override
    AudioService getAudioService() {
        return isPlayingThisPlaylist() ? audioService : null;
    }
};
/**
 * While playing, refreshes the time and seek bar from the service once a second, rescheduling
 * itself on whichever view exists. A position of -1 from getPosition shows 0:00.
 */
private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // Keep updating while playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            }
                    }
                };

/**
 * Attaches or updates the adapter, then scrolls back to the saved row. With both a list and a
 * service present, a pending autoplay is handled once: the track starts only if the service is
 * stopped, or paused on another list. autoPlayIndex is cleared even when nothing started; for
 * example, a paused track of this same list stays paused.
 */
private void refreshList() {
    if (recyclerView == null)
        return;
    if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio251785));
    } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setPlaylist(playlist);
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
        if (autoPlayIndex >= 0) {
            boolean sameTrackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameTrackIsPlaying)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else if (playFirstPending) {
            boolean sameTrackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameTrackIsPlaying)) {
                playTrack(0);
            }
        } else {
            return;
        }
        playFirstPending = false;
    }
}


/**
 * On connection, adopts the service's list object when it is the same list, so both share the
 * current index and modes. A service whose list is missing or empty is given this list, and a
 * service on a different list is left alone. Autoplay or track 0 then starts if requested.
 */
private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        serviceBound = true;
        // Immediately update the UI to match the service state
        updateNowPlaying();
        // Start blinking if we're paused
        if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
        }
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            // Unlike refreshList, the autoplay here starts the track without checking whether the
            // service is already playing.
            if (autoPlayIndex >= 0) {
                playTrack(autoPlayIndex);
                autoPlayIndex = -1;
                playFirstPending = false;
                return;
            }
            if (playFirstPending) {
                playTrack(0);
                playFirstPending = false;
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared; the next playTrack binds again.
        serviceBound = false;
    }
};

private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Selects audio_cache.dat, merges this screen's own cache file into it and then starts the
        // sync task.
        cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        cacheServiceBound = true;
        cacheService.switchCache("audio_cache.dat");
        cacheService.mergeCache("Radio251785_cache.dat");
        cacheTask = new CacheSyncTask();
        cacheTask.owner = Radio251785.this;
        cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheServiceBound = false;
        cacheListener = null;
    }
};

    // Hands the given playlist to the audio service, keeping the service's current track if possible
    private void mergePlaylist(Playlist mergedPlaylist) {
        if (audioService != null && mergedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match this screen's list but is the same list
                // as the new one, the service's current item is located in the new list. The old
                // index is used if it still points at that item, then a search by item, then by
                // URI, and the result becomes the new current index. A service on an unrelated
                // list keeps its own list.
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(mergedPlaylist))
                        return;
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            index = mergedPlaylist.indexOf(oldItem);
                            if (index == -1)
                                index = mergedPlaylist.indexOfUri(oldItem.uri);
                        } else
                            index = -1;
                    }
                    if (mergedPlaylist.isValidIndex(index))
                        mergedPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state before it is handed over.
                mergedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(mergedPlaylist);
            audioService.playerType = 3;
        }
    }

/**
 * Acts only while the service plays this list. It writes the title if trackTitleView was reset,
 * shows the current time, restarts the one-second progress timer while playing and sets the
 * buttons.
 */
private void updateNowPlaying() {
    if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing first leaves a single pending update, since this method runs on every
                // state change.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }
}

/**
 * The time view is looked up when first needed, so calls made before the controls exist do
 * nothing.
 */
private void setTimeText(String timeText) {
    if (currentTimeView == null)
        currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
        currentTimeView.setText(timeText);
}

/**
 * statusText is recorded even when the view is missing, so it can be saved and checked against
 * no_track.
 */
private void setTrackTitle(String playingText) {
    statusText = playingText;
    if (trackTitleView == null)
        trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
        trackTitleView.setText(playingText);
}

    /**
     * Used on stop; the seek bar is looked up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }


    /**
     * Pause replaces Play only when playing and the service holds this list; for example, while
     * another screen's list plays, this screen still shows Play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Other values throw
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String soundTypeName(int ringtoneType) {
        int typeName = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeName);
    }

    /**
     * A missing telephony manager counts as phone service; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, reports none.
     */
    private boolean hasPhoneService() {
        TelephonyManager managerPhone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (managerPhone == null || managerPhone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

/**
 * Checks, in order, mounted external storage, a list, a valid row and a non-live item, and a
 * ringtone also needs phone service. Each failure shows its own toast. On success
 * SetRingtoneService receives the item, the list's folder and the type, and reports through the
 * actions SetRingtoneReceiver listens for.
 */
private void setAsSound(int trackIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    } else {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
}

private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}

/**
 * -1 means there is no swatch colour, so the controls background keeps its colour while icons and
 * texts are still recoloured.
 */
@Override
protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
    if (toolbarColor != -1) {
        this.toolbarColor = toolbarColor;
        LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setBackgroundColor(this.toolbarColor);
        }
    }

    applyToolbarColor(titleColor);
}

/**
 * Result of the write-settings screen. If the grant now exists and a request is pending, the
 * storage-permission step continues; otherwise the request is dropped.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (hasWriteSettingsResult(requestCode)) {
        if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
}

/**
 * -1 takes the text colour from the toolbar theme, and when no theme is found the previous icon
 * colour stays. The accent colour is derived from the same theme. Play, pause and stop are tinted
 * with SRC_IN, which keeps their shape and replaces their colour, and the title and time texts use
 * the icon colour.
 */
private void applyToolbarColor(int titleColor) {
    if (titleColor == -1) {
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            toolbarIconColor = titleColor;
        }
    } else {
        toolbarIconColor = titleColor;
    }

    accentColor = toolbarIconColor;
    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (theme != 0) {
        accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarIconColor);
    }

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
        view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
        view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
        textView.setTextColor(toolbarIconColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
        textView.setTextColor(toolbarIconColor);
    }
    view = (ImageView) findViewById(R.id.stop);
    if (view != null) {
        view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

}

/**
 * If the menu item does not exist yet, the request is kept in progressActionPending for
 * onCreateOptionsMenu.
 */
private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressActionPending = false;
    } else {
        progressActionPending = true;
    }
}


/**
 * Also clears a pending request, so a later menu creation does not start the spinner.
 */
private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressActionPending = false;
}

    /**
     * Forces the time visible because a blink may have left it hidden; without a time view,
     * nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

// Toggles the visibility of the current time while paused
private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
        if (currentTimeView != null) {
            if (blinkVisible)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            // blinkVisible holds the state for the next tick; since it starts false, the first
            // tick hides the time and the next one shows it again.
            blinkVisible = !blinkVisible;
        }
    }
});



}
