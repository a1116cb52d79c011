/*
 * Runs a radio playlist screen: it builds or loads a playlist of stations, shows it in a
 * RecyclerView, and sends play, pause, stop, seek and row choices to a bound AudioService, mostly
 * by starting it with that service's action intents. Loading, expanding and saving the playlist
 * happen in Radio263445_PlaylistManager, whose local broadcasts come back through
 * PlaylistManagerReceiver and replace the shown playlist, while AudioServiceReceiver copies
 * playback state into the buttons, seek bar, time text and title. onStart binds the audio and
 * cache services and registers the three receivers, and onStop unbinds both services and
 * unregisters all three receivers, so the playlist and service fields are shared state that these
 * two paths keep in step. Row context menus cover system sounds behind write-settings and storage
 * permission prompts, sharing, a track info dialog filled by background tasks, and cache
 * downloads.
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
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the control buttons and its own adapter item-click
 * and context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu, each carrying the row position.
 */
public class Radio263445 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstRunPending = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics names this screen by the localized activity title together with the fixed type
        // string below.
        return getString(R.string.Radio263445_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        // onCreate calls methods on R.id.recycler from this layout without a null check, so
        // audio_main must contain that view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A value of -1 means no colour was found: a missing theme colour leaves the control bar
     * background unchanged, and a missing icon colour makes applyThemeColor read one from the
     * toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int iconColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout controlBar = findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(iconColor);
    }

    /**
     * Sets themeColor from the given icon colour, or from the toolbar theme's text colour when
     * given -1, derives accentColor, then tints the play, pause and stop buttons and colours the
     * title and time text. Example: onCreate passes -1; with a toolbar theme set, themeColor
     * becomes that theme's text colour, and with no toolbar theme (res id 0) themeColor keeps its
     * earlier value.
     */
    private void applyThemeColor(int defaultIconColor) {
        if (defaultIconColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = defaultIconColor;
            }
        } else {
            themeColor = defaultIconColor;
        }

        // accentColor falls back to themeColor when no toolbar theme is set; otherwise ThemeUtils
        // picks it, with themeColor as the default it is given.
        accentColor = themeColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN replaces the icon's own colours with themeColor while keeping the icon's
            // shape and transparency.
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }

        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Copies the audio service's local broadcasts onto the controls; onStart registers it for the
     * five actions handled below, and every event is dropped unless the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Events are from playing something other than this playlist - ignore
                return;
            }

            // STATE carries a PlaybackState constant name; Enum.valueOf throws on a null or
            // unknown name, so the sender must always include a valid one.
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A track is starting: show its title, show the pause button, stop any pause
                    // blink with the time left visible, and reset the seek bar and time to zero.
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
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar can be null here because onStop clears it, so it is looked up
                        // again before being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // After a stop the play button shows and the pause button hides.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared after a stop unless it already shows the no_track
                        // text; for example a station name becomes empty, while no_track stays as
                        // it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                            setTrackTitle(statusText);
                        }
                        break;
                    // Pause starts the blinker so the time text flashes; Preparing, Stopped and
                    // Playing all stop it and leave the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // updateControls refreshes the time and schedules progressRunnable while
                        // audio plays; the isPlayingThisPlaylist check at the top means the pause
                        // button always shows in this case.
                        updateControls();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        // Ignore playback states we don't care about
                        break;
                }
                // recyclerView is used without a null check; onCreate sets it before onStart
                // registers this receiver. All rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing, and the same value feeds both the seek
                // bar progress and TimeFormatter, so both must use the same unit.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track; a non-empty text is blanked while the
                // service is stopped and the title is not already no_track, so a stopped player
                // shows an empty title rather than the sent text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a load or expand result replaces this screen's
     * playlist with the manager's current one, a failed load falls back to expanding from
     * resources, and an expand result or an expand error ends the refresh progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: true when the service has no playlist or holds one that
                // isSamePlaylist the old one, and only then is the service given the new playlist
                // below.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle come from shared preferences rather than the loaded file, so
                // the user's last choice overrides what was saved; an unknown stored REPEAT_MODE
                // name makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist returns whatever the manager last published; null leaves the
                // old playlist and controls untouched.
                Playlist p = Radio263445_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // From here the field and the argument passed below are the same object, which
                    // matters because transferCurrentStateToNewPlaylist compares the service's
                    // playlist with the field.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current index and state are carried into the new playlist
                    // before the list redraws, and the merged playlist is then written back to the
                    // file.
                    transferCurrentStateToNewPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistToFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is the value this class sets every time it hands the
                        // service a playlist.
                        audioService.playerType = 3;
                    }
                    updateControls();
                    // Restarts the blinker when the service is paused on this playlist, as
                    // onServiceConnected does after a bind.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so the playlist is rebuilt from resources;
                // expandPlaylist also shows the refresh progress view until PLAYLIST_EXPANDED or
                // an ERROR_EXPANDING status arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED but without the save and the controls refresh; the
                // expand request already asked the manager to save afterwards.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio263445_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferCurrentStateToNewPlaylist(playlist);
                    refreshPlaylistView();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the progress view even when the manager has no current playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS is a PlaylistStatus name; only ERROR_EXPANDING stops the progress view,
                // and other error statuses leave it running.
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Local broadcasts stay inside this app's process; all three receivers below register and
     * unregister through this manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Stays -1 until onCreate replaces it with StationNames' default index; share messages fall
     * back to that station's name.
     */
    int stationId = -1;

    /**
     * Last text passed to setTrackTitle; saved across recreation as StatusText and compared with
     * no_track to decide whether a stop clears the title.
     */
    String statusText;

    /**
     * True when the track resources need expanding by the manager; it decides whether onRestart
     * refreshes the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refresh or service connection plays row 0 if the service is stopped, or
     * paused on another playlist; onCreate clears it.
     */
    private boolean resumeFromStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Pending permission flow: the request code names the sound type and pendingRingtoneType holds
     * the playlist row; both are -1 when nothing is pending and are reset after every outcome.
     */
    private int pendingRingtoneType = -1;
    private int permissionRequestCode = -1;
    /**
     * The playlist shown in the list; onServiceConnected can replace it with the service's own
     * object when both are the same playlist, so this screen and the service then share one
     * instance.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only while refreshNeeded kept the refresh item in the menu; a
     * progress request made before the menu exists sets progressActionPending, and
     * onCreateOptionsMenu starts it then.
     */
    private MenuItem refreshMenuItem;
    private boolean progressActionPending;
    private boolean refreshNeeded;
    /**
     * Refreshed from PodcastPreferences in onStart; the intents built in this class pass the fixed
     * player type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, so quick messages replace the text of one toast
     * instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Context menu group ids: onContextItemSelected switches on the group id and reads the
     * playlist row from the item id.
     */
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_RINGTONE = 1;
    private static final int ACTION_NOTIFICATION = 2;
    private static final int ACTION_ALARM = 3;
    private static final int ACTION_TRACK_INFO = 6;
    /**
     * Permission request codes, which also say which sound type is pending;
     * PERMISSION_WRITE_SETTINGS is the startActivityForResult code for the system write-settings
     * screen.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    private static final int PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Replaced by applyThemeColor, which onCreate calls.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceConnected is true after onServiceConnected, and serviceBinding marks a bind that was
     * requested; onStop unbinds when either is set and then clears both.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Holds bindService's return value, so it is true as soon as the bind request succeeds, before
     * the connection arrives.
     */
    private boolean cacheBound;
    /**
     * View lookups are cached on demand; onStop nulls trackTitleView and seekBar so they are found
     * again after the next start.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private CacheSyncTask cacheSyncTask;
    /**
     * These decide which context menu actions appear; ringtone, notification and alarm start
     * false, so only track info and share are offered unless these flags change.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flips on every blink tick; a tick shows the time when it is true and hides it when it is
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted here from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row from the launching intent's AutoPlayTrack extra, -1 for none; it plays once, in
     * refreshPlaylistView or onServiceConnected, whichever finds both a playlist and a service
     * first, and then returns to -1.
     */
    private int autoPlayTrack = -1;
    private TrackInfoHolder cacheTask;

    /**
     * Asks the manager service to load the saved JSON file; maxAge is in milliseconds, and callers
     * pass 24 * 60 * 60 * 1000 = 86,400,000 (one day) or 0. The answer arrives later as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.action.LOAD", null, this, Radio263445_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263445_playlist.json");
        // The same file name is used by the save, expand and cache-download reload intents, so all
        // of them read and write one file.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a share line. Example: title "Song", album "Live", artist empty, year "1999" gives
     * "Song (Live, 1999)". A remote item then gets " " plus its uri appended. An item with no
     * title uses its uri alone. A null item gives an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String track = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the present fields go inside the brackets, joined by commas; example:
                // artist "Band" and year "2001" with no album give "Song (Band, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                    }
                    if (hasArtist) {
                        if (hasAlbum) {
                            title += ", ";
                        }
                        title += artist;
                    }
                    if (hasYear) {
                        if (hasAlbum || hasArtist) {
                            title += ", ";
                        }
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                track = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    track = audioItem.uri;
                }
            }
        }

        // The result is wrapped in the listening_to string; an empty result stays empty so callers
        // can fall back to the station name.
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }


    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so onSaveInstanceState still keeps
        // the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up lazily and does nothing when the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Completes a storage permission request: on a grant, the row stored in pendingRingtoneType
     * gets the sound type matching the request code; other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including those handled by the base class, so a denied
        // or unrelated result never leaves a stale request behind.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime grant for writing system settings, so this
     * returns true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device without a TelephonyManager counts as having telephony; only a phone type of
     * PHONE_TYPE_NONE returns false, which blocks the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * setRingtoneFromItem refuses with a toast whenever this is false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Runs the storage permission step before setting a sound; the code and row are stored first
     * because the rationale dialog and onRequestPermissionsResult read them later. With the
     * permission already held the sound is set at once. Example: PERMISSION_ALARM for row 4 with
     * storage granted calls setRingtoneFromItem(4, TYPE_ALARM) and then clears the pending state.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored permissionRequestCode, so
                                // onRequestPermissionsResult can map the result back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Radio263445.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            // Cancel or any other button drops the pending request.
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                       permissionRequestCode = -1;
                       pendingRingtoneType = -1;
                   }
                });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Only the three permission codes set a sound; any other code just clears the pending
            // state below.
            switch (requestCode) {
                case PERMISSION_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Stores the request, asks the user, then opens the system write-settings screen for this app;
     * the return comes to onActivityResult with PERMISSION_WRITE_SETTINGS, which resumes with the
     * storage permission step for the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; back
     * or a tap outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row with an item, not a live
     * stream, and for the ringtone type a phone-capable device. Each failed check shows a long
     * toast; only when all pass is SetRingtoneService started with the item, the playlist folder
     * and the sound type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams are refused with a toast naming the sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go ahead.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Any type other than the three RingtoneManager sound types throws IllegalArgumentException,
     * so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int str;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                str = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                str = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                str = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(str);
    }

    /**
     * Always gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the files, titles, descriptions and types
     * arrays: it first publishes a builder playlist with no tracks added, carrying this screen's
     * name and modes, as the manager's current playlist, then sends the EXPAND intent with the
     * resource ids and file name, asking for a save afterwards. The progress view starts now and
     * stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio263445_PlaylistManager.class);
        int arrayResId = R.array.Radio263445_track_files;
        int titlesResId = R.array.Radio263445_track_titles;
        int descriptionsResId = R.array.Radio263445_track_descriptions;
        int typesResId = R.array.Radio263445_track_types;
        // The name, resource ids and repeat mode match the direct build in onCreate for a
        // non-expandable playlist.
        String name = "Radio263445/radio_playlist_56";
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        boolean saveAfterExpanding = true;

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = name;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = repeat;
        builder.ownerClassName = getClass().getName();
        Radio263445_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", arrayResId);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263445_playlist.json");
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);

        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, restores
     * the saved scroll row, then runs a pending auto-play: autoPlayTrack wins over
     * resumeFromStart, and either plays only when the service is stopped, or paused on another
     * playlist. Example: autoPlayTrack 2 with the service paused on this same playlist does not
     * play but still resets autoPlayTrack to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio263445));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll row is restored on every refresh, including after each reload from the
        // manager.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumeFromStart = false;
            } else if (resumeFromStart) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                resumeFromStart = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its place; callers have already stored
     * newPlaylist in the field. When the service's playlist does not match the field but
     * isSamePlaylist newPlaylist, the current row is located in the new list; a service playlist
     * that is neither makes this return early and leaves the service alone.
     */
    private void transferCurrentStateToNewPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.prepare();
            if (!oldPlaylist.matches((Object) playlist)) {
                if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Find the current track in the new playlist
                int trackIndex = oldPlaylist.getCurrentIndex();
                AudioItem currentItem = null;
                // Example: old index 3 still holding the service's current item keeps 3; if the
                // index is -1 or row 3 now holds another item, that item is searched in
                // newPlaylist by indexOf and then by uri, and a -1 result leaves newPlaylist's
                // index unchanged.
                if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        trackIndex = newPlaylist.indexOf(currentItem);
                        if (trackIndex == -1) {
                            // Fall back to matching by uri
                            trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The state is copied even when the playlists match, so the new object reports the
            // service's playback state.
            newPlaylist.playbackState = audioService.getState();
        }
        // Reached when the service has no playlist or the playlists are the same, so in those
        // cases the service always ends up holding newPlaylist.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Expands the refresh item's action view when the menu exists; before the menu is built it
     * only sets progressActionPending so onCreateOptionsMenu starts it later.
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
     * Collapses the action view and always clears the pending flag, so a progress request made
     * before the menu existed is also dropped.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible) and, with a playlist,
     * its playback state name and current index in this activity's own preferences; commit writes
     * synchronously, so the values are stored before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Scrolls to the row saved by saveScrollPosition, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist is first published as the manager's
     * current playlist; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.action.SAVE", null, this, Radio263445_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263445_playlist.json");
        Radio263445_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when shareMenuEnabled
     * is false. The refresh item is kept only when refreshNeeded, and keeping its MenuItem lets a
     * progress request made before the menu existed start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
            // With no refresh item the field is nulled, so startRefreshProgress then only sets the
            // pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Inflates the radio control bar and wires its buttons and the seek bar, sets up the list,
     * restores track info and title state from a saved bundle, and then gets a playlist one of
     * three ways: load the saved file when the resources are expandable, build it from resources
     * when not, or wait when the manager is already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio263445_activity_title);

        ViewStub controlView = findViewById(R.id.music_controls);
        if (controlView != null) {
            // The stub becomes the radio_controls layout, whose play, pause and stop buttons are
            // found next; the stub is hidden if inflation gives no view.
            controlView.setLayoutResource(R.layout.radio_controls);
            controlView.setInflatedId(View.NO_ID);
            if (controlView.inflate() == null) {
                controlView.setVisibility(View.GONE);
            }
        }

        // Buttons are found only if not yet cached, and this activity handles their taps in
        // onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not change the list's own
        // size, so it can skip relaying out the whole view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId is -1 only on a fresh instance, so the default station index is taken once.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Set when the bundle holds an item whose info was being fetched; with showingTrackInfo it
        // makes the playlist load use maxAge 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Restores the track info fields under the same keys onSaveInstanceState writes, and
            // puts the saved status text back into the title view.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The progress and refresh flags are restored so the recreated menu matches the
            // previous one.
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        resumeFromStart = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent; only the expandable flags are set on a fresh start
        // and the progress view resumes for an expand.
        if (!Radio263445_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable is given the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio263445_track_types, R.array.Radio263445_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed while track info is
                // pending or showing.
                long maxAge = (trackInfoPending || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;

                loadPlaylist(maxAge);
            } else {
                int arrayResId = R.array.Radio263445_track_files;
                int titlesResId = R.array.Radio263445_track_titles;
                int descriptionsResId = R.array.Radio263445_track_descriptions;
                int typesResId = R.array.Radio263445_track_types;
                String name = "Radio263445/radio_playlist_56";
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;

                // Non-expandable resources become a playlist here, with shuffle from
                // getShuffleMode and repeat off, and are shown at once without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = name;
                builder = builder.addTracks(this, arrayResId, titlesResId, descriptionsResId, typesResId);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = repeat;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio263445_track_types, R.array.Radio263445_track_files);
            }
            if (Radio263445_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colour from the toolbar theme.
        int themeColor = -1;
        applyThemeColor(themeColor);
    }

    /**
     * Saves the scroll row and playlist position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Gate for most receiver and control updates: true only with a service reference and a
     * playlist that isSamePlaylist the service's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Prefers PLAYLIST_MODE from shared preferences, then this playlist's mode, then the
     * service's, and defaults to SEQUENTIAL; a stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Named shared preferences holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private preferences that getPreferences uses for the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be a different
     * object, stores it as PLAYLIST_MODE, and toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if (audioService != null) {
            // This local shadows the field and holds the service's playlist.
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service takes the mode through setRepeatMode rather than a field write; the local
     * playlist and the REPEAT_MODE preference are then updated and a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Handled items return true; unhandled ones, and repeat items when there is no playlist, go to
     * the base class. The shuffle items change the mode but leave result false, so they also reach
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The scroll row is saved first because the expand result redraws the list and
                // restoreScrollPosition brings that row back.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                // Logs the refresh with fixed category, action and label strings.
                Analytics.logEvent("Radio", "Refresh", "Radio263445");

                result = true;

                break;
            // Builds the share text in order: the service's now-playing text plus a remote stream
            // uri when the service has a current track, else describeTrack of this playlist's
            // current item, and last the station name. Example: now playing "Morning Show" on a
            // remote item gives listening_to("Morning Show"), a space, then the uri.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // no_track is the placeholder title, so it is never shared as a track name.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }

                    String streamUri;
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        streamUri = audioItem.uri;
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += streamUri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = describeTrack(audioItem);
                }

                if (msg.length() == 0) {
                    // The station name from stationId is the last fallback, so the shared text is
                    // never empty.
                    msg = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Stops through an intent carrying the service's own stop action and class rather than
            // a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on the group id, with the item id as the playlist row, as onCreateContextMenu
     * sets them; an item id of -1 and unknown groups go to the base class. Handled groups return
     * true even when their checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != -1) {
            boolean result = true;
            switch (item.getGroupId()) {
                case ACTION_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a system sound needs the write-settings grant first; with it the
                        // storage permission step follows, and without it the user is sent to the
                        // settings screen and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_RINGTONE, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, item.getItemId());
                        }
                    }
                    break;
                case ACTION_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_NOTIFICATION, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, item.getItemId());
                        }
                    }
                    break;
                case ACTION_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_ALARM, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM, item.getItemId());
                        }
                    }
                    break;
                // Shares describeTrack of the chosen row, falling back to the station name; a
                // missing playlist or item shows an error toast instead.
                case ACTION_SHARE: {
                    if (shareEnabled) {
                        int error = 0;
                        String msg = null;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(item.getItemId());
                            if (audioItem != null) {
                                msg = describeTrack(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                error = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            error = R.string.error_no_playlist;
                        }
                        if (error != 0) {
                            Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
                            toast.show();
                        } else if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the fetch, so the work begins only when the dialog is shown.
                case ACTION_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                // Download then play: builds a PLAY intent for the chosen row, attaches a
                // PendingIntent that reloads the saved playlist, wraps it in a PendingIntent and
                // hands it to the cache service, directly when bound or through a DOWNLOAD intent
                // otherwise. Only downloadable items that are not live streams qualify.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps each row's play PendingIntent distinct,
                            // since intents that differ only in extras would otherwise resolve to
                            // the same PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist plst = playlist;
                            String trackTitle = audioItem.title;

                            // The play intent names the row, player type 3, the playlist id and
                            // the manager's action prefix, plus the title when the row has one.
                            Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", item.getItemId());
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (plst != null) {
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", plst.id);
                            }
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio263445_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio263445_PlaylistManager.createLoadIntent(this, "Radio263445_playlist.json");
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent passed = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (passed != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, passed);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", passed);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio263445");
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without auto-play, directly on the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false; the same downloadable, non-live
                // check applies.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both ids play the chosen row through playTrack and log a Play event.
                case 14:
                case 15:
                    playTrack(item.getItemId());

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio263445");
                    break;
                // Pause here and stop in group 17 act only when the chosen row is the current row
                // of the playlist the service is playing.
                case 16: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(item.getItemId())) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(item.getItemId())) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Resets the row's stored cache progress to 0, stopping playback first if the row
                // is the one playing; without a bound cache service only the playing-row case does
                // anything, and the list is redrawn after any change.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updatePlaylist = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                            }
                            updatePlaylist = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                            updatePlaylist = true;
                        }
                        if (updatePlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, directly on the bound cache service or through a
                // DELETE intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
            return result;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * serviceBinding stops a second bindService while the first is still connecting. Both flags
     * are cleared in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        PlayerType t = PodcastPreferences.getPlayerType(this);
        if (t != playerType) {
            playerType = t;
        }
        // Looked up again because onStop cleared it.
        seekBar = findViewById(R.id.seekbar);

        // BIND_AUTO_CREATE creates the service if it is not running; the connection then arrives
        // in audioServiceConnection.
        if ((!serviceConnected) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, so a start without a matching stop
        // never registers it twice.
        if (audioServiceReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            i.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            i.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            i.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, i);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, i);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.mivorio.dev513556.app519050.Radio263445.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, i);
            }
        }

        // Refreshes the controls from whatever service reference is held; onServiceConnected
        // refreshes them again once the bind completes.
        updateControls();
    }

    /**
     * Returning from stopped, an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED runs the expand again, SAVED reloads the file with a one-day maximum
     * age (86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio263445_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long msToWait = 24 * 60 * 60 * 1000;
                loadPlaylist(msToWait);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the track info state so onCreate can restore it; a fetch in progress is saved as its
     * item only, and onCreate then loads the playlist with maxAge 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            // Put only while a fetch runs; onCreate treats its presence as a pending fetch.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no
        // TrackInfoScrollY is saved and onCreate reads 0.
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all three receivers, stops the blinker and
     * progress ticks, drops the view caches and ends the progress view.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio263445_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background work, and its loops also check isCancelled
            // on each row.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // audioCacheService is cleared with the unbind, so menu actions after a stop use the
            // intent paths instead.
            audioCacheService = null;
        }

        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            // audioService keeps its reference after unbinding; only onDestroy clears it.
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

        // onServiceConnected starts the blinker again after the next bind if playback is still
        // paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            // Removes a pending progress tick and leaves the time visible, since a blink tick may
            // have hidden it.
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Both view caches are dropped so onStart and the receivers look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels a running track info fetch and drops the item and service references before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Handles the return from the write-settings screen: with the grant now present and a request
     * still pending, the flow goes on to the storage permission step; without the grant the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both stored values must still be set; a dialog cancel that cleared them ends the
                // flow here.
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // The base class receives every result, including the write-settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * TRACK_INFO_DIALOG inflates the view kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and closing it either way clears showingTrackInfo.
     * GETTING_TRACK_INFO_DIALOG is an indeterminate progress dialog whose cancel stops the fetch
     * and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Cleared on OK as well as on cancel, so a later save
                                        // records the dialog as closed.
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
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled here; removeDialog makes the next
                        // showDialog build a fresh dialog through onCreateDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * Runs before each showing: the info dialog is filled from the trackInfo fields, and the
     * progress dialog starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each optional field shows its heading, divider and text only when non-empty; the
                // title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView detail = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoArtist);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoAlbum);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoYear);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoShoutcast);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoDescription);
                            detail.setVisibility(View.VISIBLE);

                            // Posting defers the scroll until the view has laid out its new text,
                            // so the saved offset can be reached.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams fetch stream info unless this uri is the last one that failed,
                    // in which case the info dialog opens at once with empty stream info.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            // trackInfoItem is set to this item so the error runnable's uri check
                            // matches it.
                            PlaybackCallback playbackCallback = new PlaybackCallback(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(playbackCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        // Other items have their tags read: an asset through its file descriptor,
                        // anything else by uri with RemoteTrackInfoTask.
                        trackInfoItem = audioItem;
                        TrackInfoLoadedCallback trackLoadedCallback = new TrackInfoLoadedCallback(this, audioItem);
                        boolean assetTrack = audioItem.isAsset();
                        if (assetTrack) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackLoadedCallback);
                            trackInfoTask = assetTask;

                            try {
                                String path = audioItem.uri;
                                // Asset paths get the playlist folder, or the default audio folder
                                // without a playlist, as prefix; an empty folder leaves the uri as
                                // it is. Example: folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd works only for assets stored uncompressed; any
                                // IOException takes the fallback below.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(fd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackLoadedCallback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without an item the progress dialog is only removed.
                    if (handler != null) {
                        handler.post(new TrackInfoFailedRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Negative positions are ignored; any other tapped row is played and logged as a Play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio263445");
    }

    /**
     * Adds actions with the row position as each item id so onContextItemSelected can find the row
     * again; track info needs an item, and the ringtone action also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return; // No playlist to process
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(ACTION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(ACTION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ACTION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Sets the playlist's current index, then, when the adapter has an item at that position and a
     * service exists, hands the service this playlist and starts it with the play action and
     * TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so nothing plays before the
        // list has an adapter.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing the cached title view makes updateControls set the title from the service
            // again.
            trackTitleView = null;
            // Without a connection the same play intent is used to bind, and onServiceConnected
            // then refreshes the controls.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * On connect it keeps the service, refreshes the controls and restarts the pause blinker, then
     * reconciles playlists: a non-empty service playlist that isSamePlaylist this one is adopted
     * as this screen's object, and an empty or missing one is replaced by this playlist. Any
     * pending auto-play or resume runs last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            AudioService service = (AudioService) serviceBinder.serviceRef.get();
            audioService = service;

            serviceConnected = true;

            updateControls();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    boolean sameUniquStrings = playlist.isSamePlaylist(newPlaylist);
                    if (sameUniquStrings) {
                        // Adopting the service's object keeps one shared current index and state
                        // for both sides.
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Start any track that was requested before the service was connected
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceConnected = false;
        }
    };

    /**
     * Connecting sets cacheBound again and calls switchCache and mergeCache with the two cache
     * file names, in that order; disconnecting clears cacheBound so onStart binds anew.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio263445_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Example: on the first tick blinkVisible is false, so the time hides and the flag
                // becomes true; the next tick shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
     * play otherwise, so a service busy with another playlist still offers play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. With a current track it sets the
     * title only when the title view was cleared, shows the position (0:00 when the service
     * reports -1), and while playing schedules progressRunnable one second later, first removing
     * any earlier post so ticks do not pile up.
     */
    private void updateControls() {
        if (audioService != null && isPlayingThisPlaylist()) {
            String time = "0:00";

            boolean isPlaying = audioService.isPlaying();
            boolean playing = audioService.hasCurrentTrack();
            if (playing) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPoint = audioService.getPosition();
                if (seekPoint != -1) {
                    time = TimeFormatter.format(seekPoint);
                } else {
                    time = "0:00";
                }
                setCurrentTimeText(time);


                if (isPlaying && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText(time);
            }

            updatePlayPauseButtons(isPlaying);
        }
    }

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
     * Updates the seek bar and time every second while the service plays, posting itself again on
     * the seek bar when one exists and on the time view otherwise; once the service stops playing
     * the chain ends. A position of -1 goes to the seek bar as is but shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPoint = audioService.getPosition();
                    if (seekPoint != -1) {
                        seekBar.setProgress(seekPoint);
                        setCurrentTimeText(TimeFormatter.format(seekPoint));
                    } else {
                        seekBar.setProgress(seekPoint);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPoint = audioService.getPosition();
                    if (seekPoint != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPoint));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Play always hands the service this playlist and its current index (0 without a playlist);
     * prev and next go to the service only while it plays this playlist, otherwise they move this
     * playlist's index and redraw; the shuffle and repeat indicators change the modes with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex can be -1 when the playlist has no current row; the value is
                    // sent as it is.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);

                    int playerType = 3;
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", playerType);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio263445");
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the stored mode, with a
                // toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first tap sets ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                }
            }
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    //region TrackInfo

    boolean showingTrackInfo;
    /**
     * The info dialog's inflated view, set in onCreateDialog; onSaveInstanceState reads its scroll
     * view.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched, null when no fetch runs; callbacks compare its uri
     * with theirs and drop results meant for another item.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Text shown in the info dialog; all of these are saved in onSaveInstanceState so a recreated
     * dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The uri whose stream info last failed; isNewBadHtml returns false for it, so that stream
     * skips the fetch next time. volatile makes a write visible to any thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Opens the info dialog for a live stream: the fetch state clears at once, and a posted
     * runnable removes the progress dialog and builds the fields. With real stream info the title
     * becomes the item title plus the song title and the stream field lists status, listeners and
     * bitrate; with empty info only the item title and description appear.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String sep = System.getProperty("line.separator");
                    String title = item.title;

                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference, so only that exact object
                    // counts as no info.
                    if (info != null && info != StreamInfo.empty()) {
                        title = info.getSongTitle();
                        if (title.length() > 0) {
                            // Example: item title "Station A" and song "Tune" give "Station A",
                            // two line separators, then "Tune"; an empty song title leaves just
                            // "Station A".
                            title = item.title + sep + sep + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Listener counts and bitrate are formatted into the metadata strings, one
                        // per line.
                        shoutcast += sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                sep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                sep + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                sep + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;

                    trackInfoShoutcast = shoutcast;
                    // Stream items have no tag fields, so artist, album and year are emptied and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Each new info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than the last failed one; null is never new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Listener for StreamInfoTask that holds the activity through a WeakReference, so a task
     * outliving the activity does not keep it alive and results for a collected activity are
     * dropped.
     */
    static class PlaybackCallback implements StreamInfoTask.DownloadListener {
        WeakReference<Radio263445> w;
        AudioItem item;
        PlaybackCallback(Radio263445 r, AudioItem item) {
            w = new WeakReference<Radio263445>(r);
            this.item = item;
        }
        /**
         * The error is posted to the activity's handler so StreamInfoErrorRunnable runs on the UI
         * thread.
         */
        @Override
        public void onError(final String errorDescription, int reason) {
            Radio263445 r = w.get();
            if (r != null && r.handler != null) {
                r.handler.post(new StreamInfoErrorRunnable(r, item));
            }
        }
        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            Radio263445 r = w.get();
            // After a failure the task follows onError with StreamInfo.empty(); the error path
            // above shows that case.
            if (r != null && streamInfo != StreamInfo.empty()) {
                r.showTrackInfo(item, streamInfo);
            }
        }
    }

    /**
     * Runs on the UI thread after a stream info failure and acts only if the activity is alive and
     * still fetching the same uri, so a late error for an earlier request is ignored; it then
     * records the uri in lastBadHtml and opens the dialog with empty info.
     */
    static class StreamInfoErrorRunnable implements Runnable {
        WeakReference<Radio263445> w;
        AudioItem item;
        StreamInfoErrorRunnable(Radio263445 r, AudioItem item) {
            w = new WeakReference<Radio263445>(r);
            this.item = item;
        }
        @Override
        public void run() {
            Radio263445 r = w.get();
            if (r == null || r.trackInfoItem == null || !r.trackInfoItem.uri.equals(item.uri)) {
                return;
            }
            r.trackInfoTask = null;
            r.trackInfoItem = null;

            r.lastBadHtml = item.uri;
            r.showTrackInfo(item, StreamInfo.empty());
        }
    }

    /**
     * Receives tag info from the asset or remote task, holding the activity weakly like
     * PlaybackCallback.
     */
    static class TrackInfoLoadedCallback implements TrackInfoCallback {
        WeakReference<Radio263445> w;
        AudioItem item;
        TrackInfoLoadedCallback(Radio263445 r, AudioItem item) {
            w = new WeakReference<Radio263445>(r);
            this.item = item;
        }
        @Override
        public void onTrackInfo(TrackInfo info) {
            // A file whose tags could not be read (null) gets the fallback view.
            if (info == null) {
                onError(0, null);
            } else {
                onComplete(item.uri, item.title, info.album, info.artist, info.year);
            }
        }
        /**
         * Posts TrackInfoRunnable, which shows the title and description only.
         */
        void onError(int reason, final String errorDescription) {
            Radio263445 r = w.get();
            if (r != null && r.handler != null) {
                r.handler.post(new TrackInfoRunnable(r, item));
            }
        }
        /**
         * Applies only while the activity still waits for this uri; null album, artist or year
         * become empty strings so onPrepareDialog hides those rows. The title always comes from
         * the item, not from the tags.
         */
        void onComplete(String url, String title, String album, String artist, String year) {
            Radio263445 r = w.get();
            if (r != null && r.trackInfoItem != null && r.trackInfoItem.uri.equals(url)) {
                r.trackInfoTask = null;
                r.trackInfoItem = null;

                String trackTitle = item.title;
                String trackAlbum = (album != null) ? album : "";
                String trackArtist = (artist != null) ? artist : "";
                String trackYear = (year != null) ? year : "";

                String trackDescription = "";
                if (item != null) {
                    String description = item.description;
                    if (description != null && description.length() > 0) {
                        trackDescription = description;
                    }
                }

                r.trackInfoTitle = trackTitle;
                r.trackInfoAlbum = trackAlbum;
                r.trackInfoArtist = trackArtist;
                r.trackInfoYear = trackYear;
                r.trackInfoShoutcast = "";
                r.trackInfoDescription = trackDescription;

                r.trackInfoScrollY = 0;

                r.showingTrackInfo = true;
                r.showDialog(TRACK_INFO_DIALOG);

                r.isNewBadHtml(item.uri);
            }
        }
    }

    /**
     * Only removes the progress dialog; onPrepareDialog posts it when there is no item to fetch.
     */
    static class TrackInfoFailedRunnable implements Runnable {
        WeakReference<Radio263445> w;
        TrackInfoFailedRunnable(Radio263445 r) {
            w = new WeakReference<Radio263445>(r);
        }
        @Override
        public void run() {
            Radio263445 r = w.get();
            if (r != null) {
                r.removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
        }
    }

    /**
     * Fallback view: removes the progress dialog and opens the info dialog with the item's title
     * and description and all other fields empty. Unlike the callbacks it does not compare
     * trackInfoItem, so it always shows.
     */
    static class TrackInfoRunnable implements Runnable {
        WeakReference<Radio263445> w;
        AudioItem item;
        TrackInfoRunnable(Radio263445 r, AudioItem item) {
            w = new WeakReference<Radio263445>(r);
            this.item = item;
        }
        @Override
        public void run() {
            Radio263445 r = w.get();
            if (r != null) {
                r.removeDialog(GETTING_TRACK_INFO_DIALOG);

                r.trackInfoTitle = item.title;
                r.trackInfoAlbum = "";
                r.trackInfoArtist = "";
                r.trackInfoYear = "";
                r.trackInfoShoutcast = "";
                r.trackInfoDescription = item.description;

                r.trackInfoScrollY = 0;

                r.showingTrackInfo = true;
                r.showDialog(TRACK_INFO_DIALOG);

                r.isNewBadHtml(item.uri);
            }
        }
    }

    //endregion TrackInfo

    final class CacheSyncTask extends AsyncTask {
        Radio263445 radio;

        /**
         * Reconciles each row's cache record and returns whether any record changed. A cached
         * record is unmarked unless it is checked on Wi-Fi and its file exists; a DOWNLOADED
         * record becomes cached under the same test and goes back to NONE otherwise. With a
         * service, QUEUED records are queued again when connected, PLAYING or STREAMING records on
         * rows that are not current become STOPPED, and the current row takes STREAMING, PLAYING
         * or PAUSED from the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist p = radio.playlist;
            boolean playlistChanged = false;

            if (p != null && radio.audioCacheService != null) {
                boolean cacheAvailable = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();

                if (radio.audioService != null) {
                    boolean playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(currentItem);

                        if (radio.audioCacheService.contains(uri)) {
                            CacheItem item = radio.audioCacheService.getCacheItem(uri);
                            if (item.cached) {
                                // valid needs Wi-Fi as well as a non-empty file name whose cache
                                // path exists, so off Wi-Fi every cached row is unmarked.
                                boolean valid = cacheAvailable && (radio.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(radio.audioCacheService.getCachePath(item.fileName)).exists());
                                if (!valid) {
                                    radio.audioCacheService.setCached(uri, false);
                                    playlistChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean valid = cacheAvailable && (radio.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(radio.audioCacheService.getCachePath(item.fileName)).exists());
                                if (valid) {
                                    radio.audioCacheService.setCached(uri, true);
                                } else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                // A DOWNLOADED record always counts as a change, whether or not
                                // its file was found.
                                playlistChanged = true;
                            }

                            // oldState comes from the record fetched before the updates above, so
                            // a DOWNLOADED fix-up does not change which branch runs next.
                            CacheItem.CacheState oldState = item.state;
                            // Queueing again needs a connection of any type and skips live streams
                            // and items that are not downloadable.
                            if (connected && (oldState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    radio.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((oldState == CacheItem.CacheState.PLAYING) || (oldState == CacheItem.CacheState.STREAMING)) {
                                // A playback state left on a row that is no longer the playing one
                                // is reset to STOPPED.
                                if (!playingThisPlaylist || !isCurrentItem) {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }

                        // The current row's state is set from the service on every pass and always
                        // marks the list as changed.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                playlistChanged = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-file checks run; playback states stay as
                    // they are.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (radio.audioCacheService.contains(uri)) {
                            CacheItem item = radio.audioCacheService.getCacheItem(uri);
                            if (item.cached) {
                                boolean valid = cacheAvailable && (radio.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(radio.audioCacheService.getCachePath(item.fileName)).exists());
                                if (!valid) {
                                    radio.audioCacheService.setCached(uri, false);
                                    playlistChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean valid = cacheAvailable && (radio.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(radio.audioCacheService.getCachePath(item.fileName)).exists());
                                if (valid) {
                                    radio.audioCacheService.setCached(uri, true);
                                } else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }

            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task does nothing, and a true result redraws every
         * row.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (isCancelled()) {
                return;
            }
            // The result is unboxed, so it must be the non-null Boolean that doInBackground
            // returns.
            Boolean changed = (Boolean) result;
            if (changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
} // Radio263445
